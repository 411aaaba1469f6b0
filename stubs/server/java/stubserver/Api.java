/*
 * Stand-in for the app's own server (it commands cars and charging points): its endpoints, answered
 * from the example data and from the bookings, orders, payments and charging kept in memory.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Nothing here reaches a car, a charging point, an SMS gateway or a payment provider. Unlocking,
 * doors, the horn and charging only change flags and maps. All state is lost when the process
 * stops, and it starts again from the JSON file read by the constructor.
 */
final class Api {
	static final double SPEED = 30, RADIUS = 0.5;
	static final String[] PRICES = {"minutesprice", "daysprice", "weeksprice", "monthsprice", "yearsprice"};
	static final long[] UNIT_MINUTES = {1, 1440, 10080, 43200, 525600};
	static final Pattern MONEY = Pattern.compile("^(([1-9]\\d{0,9})|0)(\\.\\d{1,2})?$");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.systemDefault());

	interface Endpoint {
		JsonObject call(Map<String, String> p, User u);
	}

	static final class Fail extends RuntimeException {
		Fail(String message) {
			super(message, null, false, false);
		}
	}

	static final class User {
		final String id, phone, nickname;
		long balance;
		Booking booking;
		final List<JsonObject> orders = new ArrayList<>(), bills = new ArrayList<>(), addresses = new ArrayList<>();

		User(String id, String phone, String nickname, long balance) {
			this.id = id;
			this.phone = phone;
			this.nickname = nickname;
			this.balance = balance;
		}
	}

	static final class Car {
		final JsonObject d;
		final String id;
		final List<String> comments = new ArrayList<>();
		double lat, lng, range, electricity;
		String address;
		Booking booking;

		Car(JsonObject d) {
			this.d = d;
			id = s(d, "id");
			lat = d.get("latitude").getAsDouble();
			lng = d.get("longitude").getAsDouble();
			range = d.get("range").getAsDouble();
			electricity = d.get("electricity").getAsDouble();
			address = s(d, "address");
		}

		String price(String key) {
			return s(d, key);
		}
	}

	static final class Booking {
		final String id, renttype, rentduration;
		final User user;
		final Car car;
		final long start;
		final JsonArray trace = new JsonArray();
		boolean open, door, done;
		long since, drivenMs;

		Booking(String id, User user, Car car, String renttype, String rentduration, long start) {
			this.id = id;
			this.user = user;
			this.car = car;
			this.renttype = renttype;
			this.rentduration = rentduration;
			this.start = start;
			trace.add(point(start));
		}

		/**
		 * The car's position is not tracked, so distance is simulated as the time spent unlocked
		 * at SPEED km/h. For example, 6 minutes unlocked gives 0.1 h × 30 = 3 km.
		 */
		double km(long t) {
			return (drivenMs + (open ? t - since : 0)) / 3600000.0 * SPEED;
		}

		/**
		 * Positions are made up by running the simulated km along a circle of RADIUS km that
		 * begins at the car's stored spot, taking 111.32 km per degree of latitude and scaling
		 * longitude by cos(latitude). After 2π × 0.5 ≈ 3.14 km the car is back where it started.
		 */
		double[] at(double km) {
			double a = km / RADIUS;
			return new double[]{car.lat + RADIUS * Math.sin(a) / 111.32, car.lng + (RADIUS - RADIUS * Math.cos(a)) / (111.32 * Math.cos(Math.toRadians(car.lat)))};
		}

		JsonObject point(long t) {
			double[] p = at(km(t));
			return o("latitude", f6(p[0]), "longitude", f6(p[1]), "time", TIME.format(Instant.ofEpochMilli(t)));
		}

		/**
		 * Ending an unlocked segment adds up to 9 evenly spaced interior points to the simulated
		 * trace, at most one per whole second of the segment. Locking then adds the end point, and
		 * drivenMs keeps the total so that km stays right across later unlocks.
		 */
		void lock(boolean o, long t) {
			if (open) {
				long seg = t - since;
				int n = (int) Math.min(10, seg / 1000);
				for (int i = 1; i < n; i++) trace.add(point(since + seg * i / n));
				drivenMs += seg;
			}
			open = o;
			since = t;
			if (!o) trace.add(point(t));
		}
	}

	private final StubServer server;
	private final JsonObject data;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Car> cars = new LinkedHashMap<>();
	private final Map<String, JsonObject> points = new LinkedHashMap<>();
	private final Map<String, User> charging = new HashMap<>();
	private final Map<String, Long> cards = new HashMap<>();
	private final Set<String> usedCards = new HashSet<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Booking> trips = new HashMap<>();
	private final List<Object[]> spots = new ArrayList<>();
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	private final Set<String> needUser = new HashSet<>();
	private final Random random = new Random();
	private int seq;

	Api(File file, StubServer server) throws IOException {
		this.server = server;
		try (Reader r = Files.newBufferedReader(file.toPath(), UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		for (JsonElement e : data.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			users.put(s(u, "id"), new User(s(u, "id"), s(u, "phone"), s(u, "nickname"), cents(s(u, "balance"))));
		}
		for (JsonElement e : data.getAsJsonArray("vehicles")) {
			Car c = new Car(e.getAsJsonObject());
			cars.put(c.id, c);
			spots.add(new Object[]{c.address, c.lat, c.lng});
		}
		for (JsonElement e : data.getAsJsonArray("chargingpoints")) {
			JsonObject c = e.getAsJsonObject();
			points.put(s(c, "id"), c);
			spots.add(new Object[]{s(c, "address"), c.get("latitude").getAsDouble(), c.get("longitude").getAsDouble()});
		}
		for (JsonElement e : data.getAsJsonArray("places")) {
			JsonObject c = e.getAsJsonObject();
			spots.add(new Object[]{s(c, "name"), c.get("latitude").getAsDouble(), c.get("longitude").getAsDouble()});
		}
		for (JsonElement e : data.getAsJsonArray("cards")) cards.put(s(e.getAsJsonObject(), "id"), cents(s(e.getAsJsonObject(), "money")));

		on("AppStratingImages", false, (p, u) -> {
			JsonObject i = data.getAsJsonObject("startimage");
			return ok("", "startimage", o("mark", s(i, "mark"), "url", image(s(i, "url"))));
		});
		on("GetNearVehicles", false, (p, u) -> {
			double[] at = at(p, true);
			List<JsonObject> l = new ArrayList<>();
			for (Car c : cars.values()) if (c.booking == null || c.booking.user == u) l.add(car(c, at));
			return ok("", "vehicleinfo", page(near(l), p, "没有更多数据"));
		});
		on("GetNearChargingPoints", false, (p, u) -> {
			double[] at = at(p, true);
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject c : points.values()) l.add(point(c, at));
			return ok("", "getnearchargingpoints", page(near(l), p, "没有更多数据"));
		});
		on("GetLocationByGPS", false, (p, u) -> {
			double[] at = at(p, true);
			return ok("", "locationinfo", o("address", locate(at), "latitude", f6(at[0]), "longitude", f6(at[1])));
		});
		on("GetVehicleInfoByID", false, (p, u) -> {
			Car c = car(p);
			JsonObject j = car(c, at(p, false));
			for (String k : PRICES) j.addProperty(k, c.price(k));
			j.addProperty("kmprice", c.price("kmprice"));
			List<String> imgs = new ArrayList<>();
			for (JsonElement e : c.d.getAsJsonArray("images")) imgs.add(image(e.getAsString()));
			j.addProperty("detailsimg", String.join(";", imgs));
			j.addProperty("vehicleremark", server.url() + "page/" + c.id + "/remark");
			j.addProperty("pricesystem", server.url() + "page/" + c.id + "/price");
			j.addProperty("transportinformation", server.url() + "page/" + c.id + "/transport");
			return ok("", "vehicleinfo", j);
		});
		on("UserOrderVehicle", true, (p, u) -> {
			Car c = car(p);
			need(u.booking == null, "您已有预约车辆");
			need(c.booking == null, "车辆已被预约");
			String type = p.getOrDefault("renttype", ""), time = p.getOrDefault("renttime", "");
			type = type.isEmpty() ? "1" : type;
			time = time.isEmpty() ? "0" : time;
			need(type.matches("[1-5]") && time.matches("\\d{1,4}"), "租用方式错误");
			Booking b = new Booking("O" + ++seq, u, c, type, time, System.currentTimeMillis());
			if ("1".equals(p.get("isopen"))) {
				b.open = true;
				b.since = b.start;
			}
			u.booking = c.booking = b;
			trips.put(b.id, b);
			return ok("预约成功");
		});
		on("GetUserOrderVehicle", true, (p, u) -> {
			Booking b = booking(u);
			Car c = b.car;
			long t = System.currentTimeMillis();
			double km = b.km(t), left = Math.max(0, c.range - km);
			double[] at = b.at(km);
			return ok("", "ordervehicle", o("vid", c.id, "orderid", b.id, "name", s(c.d, "name"), "model", s(c.d, "model"),
					"address", km == 0 ? c.address : locate(at), "latitude", f6(at[0]), "longitude", f6(at[1]),
					"electricity", electricity(c, left), "range", trim(left), "expectrange", trim(c.range),
					"currentspeed", b.open ? trim(SPEED) : "0", "expecthighestspeed", s(c.d, "expecthighestspeed"),
					"mileage", f2(km), "minutes", String.valueOf((t - b.start) / 60000), "kmprice", c.price("kmprice"),
					"minutesprice", c.price("minutesprice"), "renttype", b.renttype, "rentduration", b.rentduration,
					"hotservices", s(data, "hotservices"), "isopen", b.open ? "1" : "0", "dooropen", b.door ? "1" : "0"));
		});
		on("StartVehicle", true, (p, u) -> {
			Booking b = booking(u);
			need(!b.open, "车辆已开锁");
			b.lock(true, System.currentTimeMillis());
			return ok("开锁成功");
		});
		on("CloseVehicle", true, (p, u) -> {
			Booking b = booking(u);
			need(b.open, "车辆已锁车");
			b.lock(false, System.currentTimeMillis());
			return ok("锁车成功");
		});
		on("VehicleDoor", true, (p, u) -> {
			Booking b = booking(u);
			String opr = p.getOrDefault("OPR", "");
			need(opr.equals("1") || opr.equals("2"), "参数错误");
			need(b.door != opr.equals("1"), b.door ? "车门已打开" : "车门已关闭");
			b.door = !b.door;
			return ok(b.door ? "开门成功" : "关门成功");
		});
		on("LookingVehicle", true, (p, u) -> {
			need(!booking(u).open, "车辆已开锁，无需寻车");
			return ok("寻车指令已发送，车辆正在鸣笛闪灯");
		});
		on("ReturnVehicle", true, (p, u) -> {
			Booking b = booking(u);
			Car c = b.car;
			long t = System.currentTimeMillis();
			b.lock(false, t);
			b.done = true;
			double km = b.km(t);
			double[] at = b.at(km);
			long minutes = Math.max(1, (t - b.start + 59999) / 60000);
			int type = Integer.parseInt(b.renttype);
			long unit = UNIT_MINUTES[type - 1], money = cents(c.price(PRICES[type - 1])) * (type == 1 ? minutes : Math.max(Math.max(1, Long.parseLong(b.rentduration)), (minutes + unit - 1) / unit));
			boolean paid = u.balance >= money;
			String num = STAMP.format(Instant.ofEpochMilli(t)) + String.format("%04d", ++seq % 10000), now = TIME.format(Instant.ofEpochMilli(t));
			if (paid) {
				u.balance -= money;
				bill(u, 2, -money, "用车消费，订单" + num, t);
			}
			u.orders.add(0, o("id", b.id, "ordernum", num, "orderstate", "2", "vehicleid", c.id, "vehiclename", s(c.d, "name"),
					"mileage", f2(km), "minutes", String.valueOf(minutes), "settlementmoney", yuan(money), "paymoney", paid ? yuan(money) : "0.00",
					"paystate", paid ? "1" : "0", "paytime", paid ? now : "", "starttime", TIME.format(Instant.ofEpochMilli(b.start)), "finishedtime", now,
					"renttype", b.renttype, "rentduration", b.rentduration, "kmprice", c.price("kmprice"), "minutesprice", c.price("minutesprice"),
					"userprivilegeratio", "0", "raisecommissionratio", "0", "raisecommissionmoney", "0",
					"payremark", paid ? "余额支付" : "余额不足，待支付", "orderremark", ""));
			double left = Math.max(0, c.range - km);
			c.electricity = Double.parseDouble(electricity(c, left));
			c.range = left;
			if (km > 0) c.address = locate(at);
			c.lat = at[0];
			c.lng = at[1];
			c.booking = u.booking = null;
			return ok("还车成功", "orderinfo", o("vehicleid", c.id, "settlementmoney", yuan(money), "mileage", f2(km), "minutes", String.valueOf(minutes)));
		});
		on("GetOrderListByUser", true, (p, u) -> ok("", "ordersinfo", page(u.orders, p, "您还没有订单")));
		on("UserFinancialRecord", true, (p, u) -> ok("", "userfinancialinfo", page(u.bills, p, "暂无财务记录")));
		on("GetOftenAddressByUser", true, (p, u) -> {
			need(!u.addresses.isEmpty(), "暂无常用地址");
			JsonArray a = new JsonArray();
			u.addresses.forEach(a::add);
			return ok("", "addressinfo", a);
		});
		on("AddOftenAddress", true, (p, u) -> {
			JsonObject a = new JsonObject();
			address(a, p);
			a.addProperty("id", "A" + ++seq);
			u.addresses.add(a);
			return ok("添加成功");
		});
		on("ModifyOftenAddress", true, (p, u) -> {
			address(address(u, p), p);
			return ok("修改成功");
		});
		on("DelOftenAddressByID", true, (p, u) -> {
			u.addresses.remove(address(u, p));
			return ok("删除成功");
		});
		on("RechargePay", true, (p, u) -> {
			String money = p.getOrDefault("Money", ""), way = p.getOrDefault("PayWay", "");
			need(MONEY.matcher(money).matches() && Double.parseDouble(money) > 0, "充值金额格式错误");
			long t = System.currentTimeMillis();
			String no = "R" + STAMP.format(Instant.ofEpochMilli(t)) + String.format("%04d", ++seq % 10000), amount = new BigDecimal(money).setScale(2).toPlainString();
			if (way.equals("1")) {
				// No payment provider is contacted: both payment answers are built here from fixed
				// merchant values and MD5 signatures. RechargePay itself never changes the
				// balance, which rises only through UseRechargeCard.
				String info = "partner=\"2088000000000001\"&seller_id=\"pay@example.com\"&out_trade_no=\"" + no + "\"&subject=\"账户充值\"&body=\"用户"
						+ u.id + "充值" + amount + "元\"&total_fee=\"" + amount + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
				return ok("", "RechargePay", o("orderInfo", info + "&sign=\"" + md5(info) + "\"&sign_type=\"MD5\""));
			}
			need(way.equals("2"), "不支持的支付方式");
			String nonce = md5(no + random.nextLong()).substring(0, 16), prepay = "wx" + no.substring(1) + md5(no).substring(0, 10), stamp = String.valueOf(t / 1000);
			return ok("", "RechargePay", o("appId", "WECHAT_APP_ID_PLACEHOLDER", "partnerId", "1000000001", "prepayId", prepay, "packageValue", "Sign=WXPay",
					"nonceStr", nonce, "timeStamp", stamp, "sign", md5("appid=WECHAT_APP_ID_PLACEHOLDER&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1000000001&prepayid="
					+ prepay + "&timestamp=" + stamp + "&body=" + u.id + "-" + amount).toUpperCase(Locale.ROOT)));
		});
		on("UseRechargeCard", true, (p, u) -> {
			String id = p.getOrDefault("CardId", "").trim();
			need(cards.containsKey(id), "充值卡不存在");
			need(usedCards.add(id), "充值卡已使用");
			u.balance += cards.get(id);
			bill(u, 1, cards.get(id), "充值卡" + id, System.currentTimeMillis());
			return ok("充值成功，账户余额" + yuan(u.balance) + "元");
		});
		on("GetRechargeRules", false, (p, u) -> ok("", "rechargerules", data.get("rechargerules").deepCopy()));
		on("GetChargingPointByID", false, (p, u) -> ok("", "getchargingpointbyid", point(point(p.get("ID")), null)));
		on("StartCharge", true, (p, u) -> {
			String id = s(point(p.get("ChargingPointID")), "id");
			need(!charging.containsKey(id), "充电桩正在充电");
			charging.put(id, u);
			return ok("开始充电");
		});
		on("EndCharge", true, (p, u) -> {
			String id = s(point(p.get("ChargingPointID")), "id");
			need(charging.containsKey(id), "充电桩未在充电");
			need(charging.get(id) == u, "充电桩正在被他人使用");
			charging.remove(id);
			return ok("充电结束");
		});
		on("SendVerificationCode", false, (p, u) -> {
			String phone = p.getOrDefault("Phone", "");
			need(phone.matches("\\d{11}"), "手机号码格式错误");
			// The code is not sent by SMS. It is printed to standard output and can be read
			// through lastCode, and it stays valid until a new code for the same phone replaces
			// it.
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			System.out.println("[SMS] " + phone + ": " + code);
			return ok("验证码已发送");
		});
		on("UserLogin", false, (p, u) -> {
			String phone = p.getOrDefault("Phone", "");
			need(!phone.isEmpty() && p.getOrDefault("Code", "").equals(codes.get(phone)), "验证码错误");
			u = users.values().stream().filter(x -> x.phone.equals(phone)).findFirst().orElse(null);
			if (u == null) {
				int n = 1001;
				while (users.containsKey("U" + n)) n++;
				u = new User("U" + n, phone, "用户" + phone.substring(7), 0);
				users.put(u.id, u);
			}
			return ok("登录成功", "userinfo", o("id", u.id, "phone", u.phone, "nickname", u.nickname));
		});
		on("AddVehicleComment", true, (p, u) -> {
			Car c = car(p);
			String text = p.getOrDefault("Content", "").trim();
			need(!text.isEmpty(), "评论内容不能为空");
			c.comments.add(u.nickname + "（" + TIME.format(Instant.now()) + "）：" + text);
			return ok("评论成功");
		});
		on("GetVehicleTrace", true, (p, u) -> {
			Booking b = trips.get(p.getOrDefault("OrderID", ""));
			need(b != null && b.user == u && b.car.id.equals(p.getOrDefault("VehicleID", b.car.id)), "暂无轨迹数据");
			JsonArray a = b.trace.deepCopy();
			if (!b.done) a.add(b.point(System.currentTimeMillis()));
			need(a.size() > 0, "暂无轨迹数据");
			return ok("", "vehicletrace", a);
		});
	}

	synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	synchronized JsonObject call(String name, Map<String, String> p) {
		Endpoint e = endpoints.get(name);
		if (e == null) return null;
		User u = users.get(p.getOrDefault("UserID", ""));
		if (u == null && needUser.contains(name)) return reply("login", "请先登录", new JsonObject());
		try {
			return e.call(p, u);
		} catch (Fail f) {
			return reply("faild", f.getMessage(), new JsonObject());
		} catch (NumberFormatException f) {
			return reply("faild", "参数错误", new JsonObject());
		}
	}

	synchronized String page(String id, String kind) {
		Car c = cars.get(id);
		if (c == null) return null;
		StringBuilder b = new StringBuilder("<h3>" + esc(s(c.d, "name") + " " + s(c.d, "model")) + "</h3>");
		if (kind.equals("remark")) {
			b.append("<p>").append(esc(s(c.d, "remark"))).append("</p><h4>用户评论</h4>");
			if (c.comments.isEmpty()) b.append("<p>暂无评论</p>");
			for (String s : c.comments) b.append("<p>").append(esc(s)).append("</p>");
		} else if (kind.equals("price")) {
			String[] names = {"按分钟", "按天", "按周", "按月", "按年"}, units = {"分钟", "天", "周", "月", "年"};
			b.append("<table border=\"1\">");
			for (int i = 0; i < 5; i++) b.append("<tr><td>").append(names[i]).append("</td><td>").append(esc(c.price(PRICES[i]))).append("元/").append(units[i]).append("</td></tr>");
			b.append("<tr><td>里程</td><td>").append(esc(c.price("kmprice"))).append("元/公里</td></tr></table>");
		} else if (kind.equals("transport")) {
			b.append("<p>取车地点：").append(esc(c.address)).append("</p><p>电量：").append(electricity(c, c.range)).append("%，续航：").append(trim(c.range))
					.append("公里</p><p>").append(c.booking == null ? "车辆空闲，可预约。" : "车辆已被预约。").append("</p><p>还车：在合法车位停好并锁车后，在应用内点击还车。</p>");
		} else return null;
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(s(c.d, "name")) + "</title></head><body>" + b + "</body></html>";
	}

	private void on(String name, boolean user, Endpoint e) {
		endpoints.put(name, e);
		if (user) needUser.add(name);
	}

	private static void need(boolean ok, String message) {
		if (!ok) throw new Fail(message);
	}

	private Booking booking(User u) {
		need(u.booking != null, "您当前没有预约车辆");
		return u.booking;
	}

	private Car car(Map<String, String> p) {
		Car c = cars.get(p.getOrDefault("VehicleID", ""));
		need(c != null, "车辆不存在");
		return c;
	}

	private JsonObject point(String id) {
		JsonObject c = points.get(id == null ? "" : id);
		need(c != null, "充电桩不存在");
		return c;
	}

	private JsonObject address(User u, Map<String, String> p) {
		for (JsonObject a : u.addresses) if (s(a, "id").equals(p.get("AddressID"))) return a;
		throw new Fail("地址不存在");
	}

	private static void address(JsonObject a, Map<String, String> p) {
		String title = p.getOrDefault("ShortTitle", "").trim(), text = p.getOrDefault("Address", "").trim();
		need(!title.isEmpty() && !text.isEmpty(), "地址名称和地址不能为空");
		double lat = Double.parseDouble(p.getOrDefault("Latitude", "")), lng = Double.parseDouble(p.getOrDefault("Longitude", ""));
		a.addProperty("shorttitle", title);
		a.addProperty("address", text);
		a.addProperty("latitude", f6(lat));
		a.addProperty("longitude", f6(lng));
	}

	private void bill(User u, int type, long money, String remark, long t) {
		u.bills.add(0, o("changestype", String.valueOf(type), "changestime", TIME.format(Instant.ofEpochMilli(t)), "changesamount", yuan(money),
				"currentbalance", yuan(u.balance), "operatorway", "3", "remark", remark, "changescoin", "0", "currentcoin", "0", "reflectway", "0"));
	}

	private JsonObject car(Car c, double[] at) {
		return o("id", c.id, "name", s(c.d, "name"), "model", s(c.d, "model"), "latitude", f6(c.lat), "longitude", f6(c.lng), "address", c.address,
				"minutesprice", c.price("minutesprice"), "electricity", electricity(c, c.range), "range", trim(c.range),
				"thumbimageurl", image(s(c.d, "thumbimage")), "distance", at == null ? "" : f2(distance(at, c.lat, c.lng)));
	}

	private JsonObject point(JsonObject c, double[] at) {
		double lat = c.get("latitude").getAsDouble(), lng = c.get("longitude").getAsDouble();
		JsonObject j = o("id", s(c, "id"), "name", s(c, "name"), "latitude", f6(lat), "longitude", f6(lng), "address", s(c, "address"),
				"servicetime", s(c, "servicetime"), "telephone", s(c, "telephone"), "thumbimageurl", image(s(c, "thumbimage")),
				"charging", charging.containsKey(s(c, "id")) ? "1" : "0");
		if (at != null) j.addProperty("distance", f2(distance(at, lat, lng)));
		return j;
	}

	private static List<JsonObject> near(List<JsonObject> l) {
		l.sort(Comparator.comparingDouble(j -> j.get("distance").getAsDouble()));
		return l;
	}

	private static JsonArray page(List<JsonObject> l, Map<String, String> p, String none) {
		String size = p.getOrDefault("PageNum", ""), current = p.getOrDefault("CurrentPage", "");
		long n = size.isEmpty() ? 10 : Long.parseLong(size), from = ((current.isEmpty() ? 1 : Long.parseLong(current)) - 1) * n;
		need(!l.isEmpty(), none);
		need(n > 0 && from >= 0 && from < l.size(), "没有更多数据");
		JsonArray a = new JsonArray();
		l.subList((int) from, (int) Math.min(l.size(), from + n)).forEach(a::add);
		return a;
	}

	private static double[] at(Map<String, String> p, boolean required) {
		String lat = p.getOrDefault("Latitude", ""), lng = p.getOrDefault("Longitude", "");
		if (lat.isEmpty() || lng.isEmpty()) {
			need(!required, "缺少位置信息");
			return null;
		}
		return new double[]{Double.parseDouble(lat), Double.parseDouble(lng)};
	}

	private String locate(double[] at) {
		String best = null;
		double min = 2;
		for (Object[] s : spots) {
			double d = distance(at, (Double) s[1], (Double) s[2]);
			if (d <= min) {
				min = d;
				best = (String) s[0];
			}
		}
		return best != null ? best + "附近" : String.format(Locale.ROOT, "纬度%.6f,经度%.6f", at[0], at[1]);
	}

	private String image(String name) {
		return name.isEmpty() || name.startsWith("http") ? name : server.url() + "images/" + name;
	}

	static double distance(double[] a, double lat, double lng) {
		double dLat = Math.toRadians(lat - a[0]), dLng = Math.toRadians(lng - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static String electricity(Car c, double left) {
		return String.valueOf(Math.round(c.range > 0 ? c.electricity * left / c.range : 0));
	}

	static JsonObject ok(String message, Object... kv) {
		return reply("success", message, o(kv));
	}

	static JsonObject reply(String state, String message, JsonObject content) {
		return o("state", state, "message", message, "content", content);
	}

	static JsonObject o(Object... kv) {
		JsonObject j = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : new JsonPrimitive(String.valueOf(kv[i + 1])));
		return j;
	}

	static String s(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static long cents(String yuan) {
		return yuan.isEmpty() ? 0 : new BigDecimal(yuan).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
	}

	static String yuan(long cents) {
		return BigDecimal.valueOf(cents, 2).toPlainString();
	}

	static String f2(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	static String f6(double v) {
		return String.format(Locale.ROOT, "%.6f", v);
	}

	static String trim(double v) {
		return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
