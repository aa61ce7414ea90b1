<html><head><title>论坛</title></head>
<body>
<div style="font-size:large; color:#6A1B9A">AlleTo 论坛</div>
<form action="search.php" method="get">
<input type="text" name="q" value="游戏">
<select name="board"><option value="all">全部</option><option value="game">游戏</option><option value="tech">技术</option></select>
<input type="submit" value="搜索">
</form>
<div><a href="search.php?q=%E4%B8%8B%E8%BD%BD&amp;board=all">热帖：下载</a></div>
</body></html>
