package stubserver;

/**
 * Seed data of the stand-in for the app's server (used by the tests and the start command).
 * One record a line, fields split by "|"; "ago" fields are days before the server started.
 */
final class Seed {

	/**
	 * Order matters: a line row looks up its site IDs as it is read, so each site row must come
	 * before the lines naming it.
	 */
	static final String DATA = """
		# version|app versionName the server holds|description
		version|1.0|首个正式版本：实时公交、积分乘车、商家会员卡。
		# busversion|version of the bus-data zip
		busversion|1
		# city|cityID|cityName|cityType
		city|1|成都|1
		city|2|杭州|1
		# site|siteID|cityID|siteName|lat|lng
		site|101|1|天府广场|30.6637|104.0723
		site|102|1|春熙路|30.6580|104.0810
		site|103|1|东门大桥|30.6530|104.0900
		site|104|1|牛王庙|30.6488|104.0980
		site|105|1|双桥子|30.6440|104.1070
		site|106|1|骡马市|30.6720|104.0700
		site|107|1|人民北路|30.6820|104.0720
		site|108|1|火车北站|30.6960|104.0730
		site|109|1|盐市口|30.6560|104.0700
		site|110|1|省体育馆|30.6390|104.0730
		site|111|1|火车南站|30.6110|104.0740
		site|201|2|武林广场|30.2740|120.1650
		site|202|2|凤起路|30.2680|120.1690
		site|203|2|龙翔桥|30.2600|120.1660
		site|204|2|湖滨|30.2560|120.1670
		site|205|2|西湖文化广场|30.2800|120.1680
		site|206|2|杭州东站|30.2910|120.2130
		# line|lineID|cityID|lineName|lineMoney|lineIntegral|startTime|overTime|siteIDs in order
		# the two directions of a line share its name and city
		line|11|1|1|2|2|06:30|22:30|108,107,106,101,109,110,111
		line|12|1|1|2|2|06:30|22:30|111,110,109,101,106,107,108
		line|21|1|2|1|1|07:00|21:00|101,102,103,104,105
		line|22|1|2|1|1|07:00|21:00|105,104,103,102,101
		line|51|2|5|2|2|06:00|22:00|205,201,202,203,204
		line|52|2|5|2|2|06:00|22:00|204,203,202,201,205
		line|71|2|7|3|3|06:30|21:30|201,202,206
		line|72|2|7|3|3|06:30|21:30|206,202,201
		# bus|busID|lineID|busName|driverID|order of the station it is at or last passed|1 at it, 0 on the way to the next
		bus|1|11|川A·10101|D1001|2|1
		bus|2|11|川A·10102|D1002|3|0
		bus|3|11|川A·10103|D1003|6|1
		bus|4|12|川A·10104|D1004|1|1
		bus|5|12|川A·10105|D1005|4|0
		bus|6|21|川A·20201|D2001|1|0
		bus|7|21|川A·20202|D2002|3|1
		bus|8|22|川A·20203|D2003|2|1
		bus|9|51|浙A·50501|D5001|2|0
		bus|10|52|浙A·50502|D5002|3|1
		bus|11|71|浙A·70701|D7001|1|1
		bus|12|72|浙A·70702|D7002|1|0
		# type|typeID|typeName
		type|1|美食
		type|2|购物
		type|3|休闲娱乐
		type|4|丽人
		# shop|shopID|cityID|typeID|name|phone|address|lat|lng|shopTime|beaconMac|introduce
		shop|1|1|1|老码头火锅|028-86000001|锦江区春熙路88号|30.6575|104.0815|10:00-22:30|C0A1B2C3D401|正宗重庆老火锅，牛油锅底现炒，毛肚鸭肠是招牌。
		shop|2|1|1|钟水饺|028-86000002|青羊区人民南路一段12号|30.6630|104.0735|08:00-21:00|C0A1B2C3D402|百年老店，红油水饺、钟水饺甜水面。
		shop|3|1|2|太古里书店|028-86000003|锦江区中纱帽街8号|30.6545|104.0835|09:30-22:00|C0A1B2C3D403|三层书店，图书文创与咖啡。
		shop|4|1|3|星光影院|028-86000004|青羊区骡马市街36号|30.6700|104.0710|09:00-24:00|C0A1B2C3D404|六个放映厅，含一个杜比全景声厅。
		shop|5|1|4|悦美美发|028-86000005|锦江区牛王庙正街5号|30.6490|104.0975|10:00-21:00|C0A1B2C3D405|剪发、烫染与头皮护理。
		shop|6|2|1|湖畔楼|0571-87000006|西湖区北山街30号|30.2560|120.1530|10:30-21:30|C0A1B2C3D406|杭帮菜，西湖醋鱼、东坡肉。
		shop|7|2|2|湖滨百货|0571-87000007|上城区延安路258号|30.2570|120.1665|10:00-22:00|C0A1B2C3D407|服饰、化妆品与家居。
		shop|8|2|1|武林小吃街|0571-87000008|拱墅区武林路120号|30.2745|120.1640|17:00-01:00|C0A1B2C3D408|葱包桧、片儿川等杭州小吃。
		# coupon|adID|shopID|word|newMoney|oldMoney|adIntroduce|ago
		coupon|1|1|双人火锅套餐|168|228|含锅底、毛肚、鸭肠、肥牛等八样菜品，周一至周五可用。|2
		coupon|2|1|午市特价锅底|19.9|48|11:00-14:00堂食可用，每桌限一份。|5
		coupon|3|2|水饺第二份半价|12|24|同款水饺第二份半价。|1
		coupon|4|3|满100减20|80|100|图书满100元减20元，文创除外。|3
		coupon|5|4|工作日观影|29.9|45|周一至周四2D场次可用。|4
		coupon|6|6|西湖醋鱼尝鲜价|58|88|每桌限点一份。|2
		coupon|7|8|小吃拼盘|25|36|葱包桧、片儿川、定胜糕三样拼盘。|1
		# goods|goodsID|shopID|goodsName|goodsMoney|goodsIntroduce|ago
		goods|1|1|招牌毛肚|38|新鲜毛肚，七上八下。|10
		goods|2|1|鲜鸭肠|28|当日现切。|10
		goods|3|1|牛油锅底|48|牛油现炒，微辣到特辣可选。|10
		goods|4|2|红油水饺|15|十二只，甜咸红油。|8
		goods|5|2|甜水面|12|手工粗面。|8
		goods|6|3|城市地图册|58|成都街巷手绘地图。|6
		goods|7|4|爆米花套餐|32|大份爆米花加两杯饮料。|6
		goods|8|6|西湖醋鱼|88|草鱼现杀。|5
		goods|9|8|葱包桧|8|现烤。|3
		# shop 7 holds more goods than one page (20)
		goods|10|7|羊毛围巾|199|纯羊毛，多色可选。|9
		goods|11|7|真丝丝巾|299|杭州真丝。|9
		goods|12|7|保温杯|89|500毫升，保温12小时。|9
		goods|13|7|双肩背包|259|防泼水面料。|8
		goods|14|7|运动鞋|399|轻量跑鞋。|8
		goods|15|7|牛仔裤|229|直筒版型。|8
		goods|16|7|棉质衬衫|169|免烫。|7
		goods|17|7|羽绒服|899|白鸭绒填充。|7
		goods|18|7|护手霜|49|三支装。|7
		goods|19|7|口红|219|哑光质地。|6
		goods|20|7|香水|560|50毫升淡香。|6
		goods|21|7|床上四件套|459|全棉磨毛。|6
		goods|22|7|羽绒枕|199|一对装。|5
		goods|23|7|不粘锅|269|28厘米炒锅。|5
		goods|24|7|陶瓷餐具|329|十六件套。|5
		goods|25|7|电热水壶|159|1.7升。|4
		goods|26|7|台灯|139|护眼台灯。|4
		goods|27|7|儿童积木|129|五百粒。|3
		goods|28|7|毛绒玩具|99|安抚熊。|3
		goods|29|7|雨伞|79|折叠晴雨伞。|2
		goods|30|7|龙井茶礼盒|388|明前龙井二百五十克。|1
		# user|uid|phone|password|nickname|integral|sex (passwords are kept as their MD5)
		user|1|13800000000|123456|小李|100|1
		user|2|13800000001|123456|小王|20|2
		# member|uid|shopID
		member|1|1
		member|1|2
		member|2|6
		# consume|uid|shopID|useMoney|gainIntegral|ago
		consume|1|1|120|120|3
		# comment|shopID|uid|level|content|ago
		comment|1|1|5|锅底很香，毛肚新鲜。|4
		comment|1|2|4|排队有点久，味道不错。|2
		comment|2|1|4|水饺好吃，分量足。|6
		comment|6|2|5|醋鱼正宗。|1
		# beacon|beaconID|uid|beaconName|beaconMac|beaconType (2 = member card)
		beacon|1|1|我的会员卡|D0E1F2A3B4C5|2
		beacon|2|1|钥匙扣|D0E1F2A3B4C6|1
		beacon|3|2|我的会员卡|D0E1F2A3B4C7|2
		""";

	private Seed() {
	}
}
