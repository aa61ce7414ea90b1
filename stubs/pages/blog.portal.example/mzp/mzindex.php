<html><head><title>AlleTo 首页</title>
<link rel="stylesheet" type="text/css" href="css/site.css">
<style>
.title { color:#1565C0; font-size:x-large }
.note { color:#757575; font-size:small }
</style></head>
<body>
<div class="banner"><img src="img/logo.png"><img src="img/anim.gif" style="margin:4"><font color="#E53935" size="5">欢迎光临</font></div>
<div class="title">今日推荐</div>
<div class="box"><img src="img/photo.jpg" align="right">这是 <b>粗体</b>、<i>斜体</i>、<u>下划线</u> 和 <span style="color:#2E7D32; font-size:large">绿色大字</span>。<br>
<a href="mzindex.php?p=2">下一页</a></div>
<hr color="#90A4AE">
<div><a href="http://game.example/login.php">游戏</a> | <a href="http://bbs.example/mzp/bbs/index.php">论坛</a> | <a href="http://blog.community.example/mzp/space.php?uid=1">空间</a> | <a href="http://portal.example/news/">新闻</a></div>
<img src="img/map.png" usemap="nav"><map id="nav"><area shape="rect" coords="0,0,60,40" href="http://portal.example/down/"><area shape="rect" coords="60,0,120,40" href="http://portal.example/money/"></map>
<div><menu caption="更多服务" item-style="color:#333333; background-color:#ECEFF1; border:1 solid #90A4AE">
<menuitem caption="客服" onclick="http://portal.example/customer/"/>
<menuitem caption="意见反馈" onclick="http://app.portal.example//feedback/index.xhtml"/>
</menu></div>
<folder caption="关于本站"></folder>
<div>AlleTo 门户：手机上的社区，博客、论坛、游戏和下载。</div>
<div class="note">© AlleTo 2011</div>
</body></html>
