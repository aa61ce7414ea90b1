<html><head><title>游戏大厅</title></head>
<body>
<div style="background-color:#263238; color:#FFFFFF; padding:4">游戏大厅</div>
<form action="enter.php" method="get">
<div>帐号 <input type="text" name="user" value="player"></div>
<div>密码 <input type="password" name="pass" value="secret"></div>
<input type="hidden" name="game" value="tetris">
<input type="submit" value="进入">
</form>
<div>开局倒计时 <counter id="clock" value="90" min="0" interval="10" format="time" style="color:#E53935"></counter></div>
<div>下注 <input type="text" id="bet" name="bet" value="10"></div>
<div><a href="cmd://add:id=bet;value=5;max=100">加5</a> | <a href="cmd://sub:id=bet;value=5;min=0">减5</a> | <a href="cmd://mul:id=bet;value=2;max=100">翻倍</a> | <a href="cmd://setvalue:id=bet;value=10">重置</a></div>
<a href="cmd://login:url=http://game.example/login.php">登录后开始</a>
</body></html>
