// Stands in for the app's server: the Hessian API (servergateway.UpmoveApi) and the JSON endpoints JsonApi calls,
// with HTTP Basic auth, in memory, and for the map tile servers (a plain placeholder tile, one colour per map). The app reaches it
// through the JVM's http.proxyHost/http.proxyPort.
package standin.server;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalledor.upmove.config.ApiConstants;
import com.zalledor.upmove.helper.ProviderHelper;
import com.zalledor.upmove.data.BannerAd;
import com.zalledor.upmove.data.api.*;
import com.zalledor.upmove.data.api.models.TourFolder;
import com.zalledor.upmove.data.parameter.*;
import com.zalledor.upmove.data.response.MarkAsDownloadedResponse;
import com.zalledor.upmove.servergateway.UpmoveApi;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class StandInServer implements UpmoveApi {
	static final String[] MEMBER_TYPES = { "Lite", "Appmover", "Upmover", "Intern", "LiteSubscription" };
	static final int LITE_DOWNLOADS = 5, MAX_DEVICES = 2;
	static final String IMAGES = ApiConstants.RESOURCE_BASE_URL + "images/";

	/** A member account as the server holds it. */
	public static class Member {
		public int id, memberTypeId, bonusPoints, sport, downloads;
		public Integer countryId;
		public String email, password, nickName, firstName, lastName, deviceId;
		public final Set<Integer> friends = new HashSet<>();
		public final Set<String> devices = new HashSet<>();
		public final List<TourFolder> folders = new ArrayList<>();
		public final List<Activity> activities = new ArrayList<>();
		public final List<AddPurchaseParameter> purchases = new ArrayList<>();
		public final List<SendPushTokenParameter> pushTokens = new ArrayList<>();
	}

	static class Post { int id; Member by; String title, text; Date date; }
	static class Topic { int id, categoryId; String name; boolean locked; final List<Post> answers = new ArrayList<>(); }
	static class Msg { int id; Member from, to; String subject, text; Date sent, read; }
	static class Place { Object item; String text; Integer categoryId; double lat, lon; Date date; }

	/** Every call as "<login> <Method>", in order. */
	public final List<String> calls = new CopyOnWriteArrayList<>();
	public final Map<Integer, Integer> bannerViews = new HashMap<>();
	/** Every map tile asked for, as its URL. */
	public final List<String> tiles = new CopyOnWriteArrayList<>();
	/** What the tile servers answer with: 200 and the tile, or this error status. */
	public volatile int tileStatus = 200;
	/** Bytes a tile answer leaves out at its end: the connection breaks off there (0: the whole tile). */
	public volatile int tileCut = 0;
	private final Map<Integer, byte[]> tile = new HashMap<>();
	static final Pattern TILE = Pattern.compile("/vt/lyrs=.*|.*/\\d+/\\d+/\\d+\\.(png|jpg)");

	private final HttpServer http;
	private final Gson gson = new Gson();
	private final UpmoveApi api = (UpmoveApi) Proxy.newProxyInstance(UpmoveApi.class.getClassLoader(),
			new Class<?>[] { UpmoveApi.class }, (p, m, a) -> invoke(m, a));
	private final HessianSkeleton skeleton = new HessianSkeleton(api, UpmoveApi.class);
	private final SerializerFactory serializers = new SerializerFactory(StandInServer.class.getClassLoader());
	private final String hessianPath = URI.create(ApiConstants.backend_hessian()).getPath();
	private final String jsonPath = URI.create(ApiConstants.backend_json()).getPath();

	private int ids = 1;
	private Member caller;
	private final Member anonymous, team;
	private final List<Member> members = new ArrayList<>();
	private final List<Country> countries = new ArrayList<>();
	private final List<Categories> categories = new ArrayList<>();
	private final List<CategorieRoadType> roadTypes = new ArrayList<>();
	private final List<ConfigurationParamContainer> configs = new ArrayList<>();
	private final List<Track> tracks = new ArrayList<>();
	private final Map<Integer, TrackData> trackData = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final List<BannerAd> banners = new ArrayList<>();
	private final Set<Integer> fullscreenBanners = new HashSet<>();
	private final List<Post> community = new ArrayList<>();
	private final Map<Integer, String> areas = new LinkedHashMap<>();
	private final Map<Integer, String> forumCategories = new LinkedHashMap<>();
	private final Map<Integer, Integer> areaOfCategory = new HashMap<>();
	private final List<Topic> topics = new ArrayList<>();
	private final List<Msg> messages = new ArrayList<>();
	private final List<Place> events = new ArrayList<>(), onTour = new ArrayList<>();

	public StandInServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		anonymous = member(ApiConstants.API_DEFAULT_USER, ApiConstants.API_DEFAULT_PASS, "apiuser", 0);
		team = member("team@upmove.example", "upmove", "upmove", 3);
		seed();
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.start();
		System.out.println("Stand-in server on localhost:" + s.port() + "; start the app with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + s.port());
	}

	public void start() { http.start(); }
	public void stop() { http.stop(0); }
	public int port() { return http.getAddress().getPort(); }

	public synchronized Member member(String email) {
		return members.stream().filter(m -> m.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	public synchronized void setMemberType(String email, int memberTypeId) { member(email).memberTypeId = memberTypeId; }

	// ------------------------------------------------------------------ HTTP
	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (TILE.matcher(path).matches()) { // a map tile server's request: a plain placeholder tile
				tiles.add(ex.getRequestURI().toString());
				if (tileCut > 0 && tileStatus == 200) {
					byte[] t = tile(ex.getRequestURI().toString());
					ex.sendResponseHeaders(200, t.length);
					ex.getResponseBody().write(t, 0, t.length - tileCut);
					ex.getResponseBody().flush();
					return;
				}
				reply(ex, tileStatus, tileStatus == 200 ? "image/png" : "text/plain", tileStatus == 200 ? tile(ex.getRequestURI().toString()) : "Fehler".getBytes());
				return;
			}
			if (path.startsWith("/images/profile")) { // the altitude profile the server renders: a plain image of the asked size
				String q = ex.getRequestURI().getQuery() + "&image_width=696&image_height=230";
				reply(ex, 200, "image/png", image(Integer.parseInt(q.replaceFirst(".*?image_width=(\\d+).*", "$1")),
						Integer.parseInt(q.replaceFirst(".*?image_height=(\\d+).*", "$1")), 0x8BC34A));
				return;
			}
			if (path.startsWith("/images/")) {
				byte[] img = image(path.substring(8));
				reply(ex, img == null ? 404 : 200, path.endsWith(".png") ? "image/png" : "image/jpeg", img);
				return;
			}
			caller = login(ex.getRequestHeaders().getFirst("Authorization"));
			if (!path.equals(hessianPath) && !path.startsWith(jsonPath)) {
				reply(ex, 404, "text/plain", null);
			} else if (caller == null) {
				reply(ex, 401, "text/plain", null);
			} else if (path.equals(hessianPath)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				skeleton.invoke(new ByteArrayInputStream(body), out, serializers);
				reply(ex, 200, "x-application/hessian", out.toByteArray());
			} else {
				json(ex, path.substring(jsonPath.length()), new String(body, StandardCharsets.UTF_8));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void json(HttpExchange ex, String name, String body) throws Throwable {
		Method m = Arrays.stream(UpmoveApi.class.getMethods()).filter(x -> x.getName().equals(name)).findFirst()
				.orElse(name.equals("GetUserData") ? getClass().getMethod(name) : null);
		if (m == null) {
			reply(ex, 404, "text/plain", null);
			return;
		}
		Object[] args = m.getParameterCount() == 0 ? new Object[0] : new Object[] { gson.fromJson(body, m.getParameterTypes()[0]) };
		Object result;
		try {
			result = invoke(m, args);
		} catch (SecurityException | IllegalArgumentException e) {
			reply(ex, e instanceof SecurityException ? 403 : 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
			return;
		}
		reply(ex, 200, "application/json; charset=utf-8", m.getReturnType() == void.class ? null : gson.toJson(result).getBytes(StandardCharsets.UTF_8));
	}

	private Object invoke(Method m, Object[] args) throws Throwable {
		calls.add(caller.email + " " + m.getName());
		try {
			return m.invoke(this, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0)
			ex.getResponseBody().write(body);
	}

	private Member login(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		// the app's HTTP clients (OkHttp's Credentials, Hessian) encode Basic auth as ISO-8859-1
		String[] up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.ISO_8859_1).split(":", 2);
		Member m = member(up[0]);
		return m != null && up.length == 2 && m.password.equals(up[1]) ? m : null;
	}

	/** The caller, who must be a member and not the app's default account. */
	private Member user() {
		if (caller == anonymous)
			throw new SecurityException("Anmeldung erforderlich");
		return caller;
	}

	/** The colour of a map layer's tiles: each tile server's map (Google's map and satellite apart) its own. */
	public static int tileColor(String url) {
		return url.replaceAll("^http://[^.]*\\.|&x=.*|/\\d+/\\d+/\\d+\\.(png|jpg)$", "").hashCode() & 0xFFFFFF;
	}

	private byte[] tile(String url) throws IOException {
		int color = tileColor(url);
		if (!tile.containsKey(color))
			tile.put(color, image(256, 256, color));
		return tile.get(color);
	}

	private byte[] image(String name) throws IOException {
		if (images.containsKey(name) || !name.endsWith(".png"))
			return images.get(name);
		boolean banner = name.startsWith("banner"); // banner-shaped, each image its own colour
		return image(banner ? 320 : 64, banner ? 50 : 64, banner ? name.hashCode() & 0xFFFFFF : 0x1197D6);
	}

	/** A PNG of one plain colour. */
	private static byte[] image(int width, int height, int color) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(color));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ accounts
	@Override
	public void test() { }

	@Override
	public synchronized Integer Register(RegisterParameter p) {
		if (p.getEmail() == null || !p.getEmail().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return 3;
		if (members.stream().anyMatch(m -> m.nickName.equalsIgnoreCase(p.getNickName())))
			return 1;
		if (member(p.getEmail()) != null)
			return 2;
		Member m = member(p.getEmail(), p.getPassword(), p.getNickName(), 0);
		m.countryId = p.getCountryId();
		m.sport = p.getSport();
		m.deviceId = p.getDeviceId();
		return 0;
	}

	@Override
	public AccountData GetAccountData() {
		return make(AccountData.class, "name", caller.nickName, "email", caller.email, "bonusPoints", caller.bonusPoints,
				"memberTypeId", caller.memberTypeId, "memberType", MEMBER_TYPES[caller.memberTypeId]);
	}

	/** JSON only: the caller's profile. */
	public User GetUserData() { return user(caller); }

	@Override
	public Country[] GetCountryList() { return countries.toArray(new Country[0]); }

	@Override
	public void SendPushToken(SendPushTokenParameter p) { caller.pushTokens.add(p); }

	@Override
	public PurchaseItem AddPurchase(AddPurchaseParameter p) {
		caller.purchases.add(p);
		return make(PurchaseItem.class, "id", ids++, "purchaseIdentifier", p.getPurchaseIdentifier(), "timestamp", p.getTimestamp());
	}

	// ------------------------------------------------------------------ configuration
	@Override
	public Categories[] GetCategories() { return categories.toArray(new Categories[0]); }

	@Override
	public CategorieRoadType[] GetCategorieRoadTypes(GetCategorieRoadTypesParameter p) {
		return roadTypes.stream().filter(r -> p.getCategoryId() == 0 || r.getCategoryId() == p.getCategoryId()).toArray(CategorieRoadType[]::new);
	}

	@Override
	public ConfigurationParamContainer[] GetConfigurationParamAndroid(GetConfigurationParamAndroidParameter p) {
		return configs.toArray(new ConfigurationParamContainer[0]);
	}

	// ------------------------------------------------------------------ tours
	@Override
	public Track[] FindTracks(FindTracksParameter p) {
		Member me = caller;
		GPSPosition at = p.getCurrentPosition();
		String text = p.getCriteria() == null ? "" : p.getCriteria().toLowerCase();
		List<Track> found = new ArrayList<>();
		for (Track t : tracks) {
			boolean own = t.getOwner().getId() == me.id;
			if ((Boolean.TRUE.equals(p.getOnlyOwnTracks()) && !own) || (Boolean.TRUE.equals(p.getOnlyUpmoveTour()) && t.getOwner().getId() != team.id)
					|| (p.getCategoryId() != null && p.getCategoryId() != 0 && !p.getCategoryId().equals(t.getCategoryId()))
					|| !(t.getName() + " " + t.getDescription()).toLowerCase().contains(text))
				continue;
			Track c = copy(t);
			c.setIsOwn(own);
			List<double[]> pts = points(trackData.get(t.getId()));
			// metres from the position to the start; 0 without a position, as every hit needs one
			c.setDistanceToCurrentPosition(at != null && at.getLatitude() != null && at.getLongitude() != null && !pts.isEmpty()
					? (int) meters(at.getLatitude(), at.getLongitude(), pts.get(0)[0], pts.get(0)[1]) : 0);
			found.add(c);
		}
		Comparator<Track> order = p.getSort() != null && p.getSort() == ApiConstants.SORT_BY_NAME ? Comparator.comparing(Track::getName, String.CASE_INSENSITIVE_ORDER)
				: p.getSort() != null && p.getSort() == ApiConstants.SORT_BY_DISTANCE ? Comparator.comparing(t -> t.getDistanceToCurrentPosition() == null ? Integer.MAX_VALUE : t.getDistanceToCurrentPosition())
				: Comparator.comparing(Track::getCreated).reversed();
		found.sort(order);
		return found.toArray(new Track[0]);
	}

	@Override
	public TrackData DownloadTrackData(DownloadTrackDataParameter p) {
		return trackData.containsKey(p.getTrackId()) ? copy(trackData.get(p.getTrackId())) : null;
	}

	@Override
	public TrackProfileData[] DownloadTrackProfileData(DownloadTrackProfileDataParameter p) {
		List<double[]> pts = points(trackData.get(p.getTrackId()));
		if (pts.isEmpty() || p.getWidth() <= 0)
			return new TrackProfileData[0];
		double[] at = new double[pts.size()];
		for (int i = 1; i < at.length; i++)
			at[i] = at[i - 1] + meters(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
		TrackProfileData[] profile = new TrackProfileData[p.getWidth()];
		for (int i = 0, j = 0; i < profile.length; i++) {
			double d = profile.length == 1 ? 0 : at[at.length - 1] * i / (profile.length - 1);
			while (j < at.length - 2 && at[j + 1] < d)
				j++;
			int k = Math.min(j + 1, at.length - 1);
			double f = at[k] == at[j] ? 0 : (d - at[j]) / (at[k] - at[j]);
			profile[i] = make(TrackProfileData.class, "distance", d, "altitude", pts.get(j)[2] + f * (pts.get(k)[2] - pts.get(j)[2]));
		}
		return profile;
	}

	@Override
	public Track UploadTrack(UploadTrackParameter p) {
		Member me = user();
		Track t = p.getTrack();
		TrackData d = p.getTrackData();
		int id = ids++;
		t.setId(id);
		t.setOwner(user(me));
		t.setIsOwn(true);
		t.setCreated(new Date());
		t.setLastUpdate(new Date());
		t.setDownloads(0);
		d.setId(ids++);
		d.setTrackId(id);
		if (p.getImage() != null) {
			images.put(id + ".jpg", p.getImage());
			t.setThumbnailUrl(IMAGES + id + ".jpg");
		}
		measure(t, d);
		tracks.add(t);
		trackData.put(id, d);
		return copy(t);
	}

	@Override
	public void UpdateTrack(UpdateTrackParameter p) {
		Track t = own(p.getTrackId());
		if (p.getName() != null)
			t.setName(p.getName());
		if (p.getFolderId() != null)
			t.setFolderId(p.getFolderId());
		t.setLastUpdate(new Date());
	}

	@Override
	public Boolean DeleteTrack(DeleteTrackParameter p) {
		Track t = own(p.getTrackId());
		tracks.remove(t);
		trackData.remove(t.getId());
		images.remove(t.getId() + ".jpg");
		return Boolean.TRUE;
	}

	@Override
	public MarkAsDownloadedResponse MarkAsDownloaded(MarkAsDownloadedParameter p) {
		Member me = caller;
		Track t = tracks.stream().filter(x -> x.getId().equals(p.getTrackId())).findFirst().orElseThrow(() -> new IllegalArgumentException("Unbekannte Tour"));
		// members of a paid type and customers of the Drei network (operator codes 23205, 23210, as the app sends them) download without limit
		boolean limited = me.memberTypeId == 0 && !java.util.Arrays.asList(ProviderHelper.DREI_HUTCHINGSON).contains(p.getMnc());
		boolean unauthorized = limited && p.getDeviceId() != null && !me.devices.contains(p.getDeviceId()) && me.devices.size() >= MAX_DEVICES;
		int left = -1;
		if (limited && !unauthorized && me.downloads < LITE_DOWNLOADS) {
			me.downloads++;
			left = LITE_DOWNLOADS - me.downloads;
			if (p.getDeviceId() != null)
				me.devices.add(p.getDeviceId());
		}
		if (!limited || left >= 0)
			t.setDownloads(t.getDownloads() == null ? 1 : t.getDownloads() + 1);
		return make(MarkAsDownloadedResponse.class, "downloadsLimited", limited, "deviceUnauthorized", unauthorized, "downloadsLeft", left);
	}

	@Override
	public TourFolder[] GetTourFolder() { return user().folders.toArray(new TourFolder[0]); }

	private Track own(Integer trackId) {
		Member me = user();
		return tracks.stream().filter(t -> t.getId().equals(trackId) && t.getOwner().getId() == me.id).findFirst()
				.orElseThrow(() -> new SecurityException("Nicht deine Tour"));
	}

	/** Fills length, elevation and duration (minutes at 12 km/h) from the GPX where the track lacks them. */
	private static void measure(Track t, TrackData d) {
		List<double[]> pts = points(d);
		double length = 0, up = 0, down = 0;
		for (int i = 1; i < pts.size(); i++) {
			length += meters(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
			double e = pts.get(i)[2] - pts.get(i - 1)[2];
			up += Math.max(e, 0);
			down -= Math.min(e, 0);
		}
		if (t.getLength() == null)
			t.setLength((int) length);
		if (t.getElevationDifference() == null)
			t.setElevationDifference((int) up);
		if (t.getElevationDifferenceDown() == null)
			t.setElevationDifferenceDown((int) down);
		if (t.getDuration() == null)
			t.setDuration((int) (length / 200));
		t.setTrackProfileImageUrl(IMAGES + "profile" + t.getId() + ".png?image_width=696&image_height=230&profil_width=640&profil_height=130");
	}

	private static final Pattern TRKPT = Pattern.compile("<trkpt([^>]*?)(/>|>(.*?)</trkpt>)", Pattern.DOTALL);

	/** The track points of the GPX text as {lat, lon, ele}. */
	static List<double[]> points(TrackData d) {
		List<double[]> pts = new ArrayList<>();
		if (d == null || d.getData() == null)
			return pts;
		Matcher m = TRKPT.matcher(String.join("", d.getData()));
		while (m.find())
			pts.add(new double[] { number(m.group(1), "lat=[\"']([^\"']+)"), number(m.group(1), "lon=[\"']([^\"']+)"),
					m.group(3) == null ? 0 : number(m.group(3), "<ele>([^<]+)</ele>") });
		return pts;
	}

	private static double number(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.find() ? Double.parseDouble(m.group(1).trim()) : 0;
	}

	static double meters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	// ------------------------------------------------------------------ activities
	@Override
	public Activity UploadActivity(UploadActivityParameter p) {
		Member me = user();
		Activity a = p.getActivity();
		Activity old = me.activities.stream().filter(x -> x.getDate() == a.getDate()).findFirst().orElse(null);
		a.setId(old != null ? old.getId() : ids++);
		a.setLastSynced((int) (System.currentTimeMillis() / 1000));
		for (Lap l : a.getLaps() == null ? new Lap[0] : a.getLaps()) {
			Lap before = old == null || old.getLaps() == null ? null
					: Arrays.stream(old.getLaps()).filter(x -> x.getStartDate() == l.getStartDate()).findFirst().orElse(null);
			l.setId(before != null ? before.getId() : ids++);
			if (l.getLapCoordinates() == null && before != null)
				l.setLapCoordinates(before.getLapCoordinates());
		}
		me.activities.remove(old);
		me.activities.add(a);
		return copy(a);
	}

	@Override
	public Lap UploadLapCoordinates(UploadLapCoordinatesParameter p) {
		Lap lap = user().activities.stream().filter(a -> a.getLaps() != null).flatMap(a -> Arrays.stream(a.getLaps()))
				.filter(l -> p.getLapId() != null && l.getId() == p.getLapId()).findFirst().orElseThrow(() -> new IllegalArgumentException("Unbekannte Runde"));
		List<Coordinates> all = new ArrayList<>(lap.getLapCoordinates() == null ? List.of() : Arrays.asList(lap.getLapCoordinates()));
		all.addAll(Arrays.asList(p.getCoordinates()));
		lap.setLapCoordinates(all.toArray(new Coordinates[0]));
		return copy(lap);
	}

	@Override
	public Activity[] GetActivities() {
		return user().activities.stream().map(a -> {
			Activity s = new Activity();
			s.setId(a.getId());
			s.setDate(a.getDate());
			s.setLastSynced(a.getLastSynced());
			return s;
		}).toArray(Activity[]::new);
	}

	/** The activity with its distances, elevations and speeds times 1,000,000, as the app reads them. */
	@Override
	public Activity GetActivityData(GetActivityDataParameter p) {
		Activity a = copy(user().activities.stream().filter(x -> p.getActivityId() != null && x.getId() == p.getActivityId()).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unbekannte Aktivität")));
		if (a.getLaps() == null)
			a.setLaps(new Lap[0]);
		scale(a.getActivityFitnessData());
		for (Lap l : a.getLaps())
			scale(l.getLapFitnessData());
		return a;
	}

	private static void scale(FitnessData f) {
		if (f == null)
			return;
		Function<Double, Double> x = v -> v == null ? null : v * 1000000;
		f.elevationUp = x.apply(f.elevationUp); f.elevationDown = x.apply(f.elevationDown);
		f.elevationMax = x.apply(f.elevationMax); f.elevationMin = x.apply(f.elevationMin);
		f.upMax = x.apply(f.upMax); f.downMax = x.apply(f.downMax); f.upAvg = x.apply(f.upAvg); f.downAvg = x.apply(f.downAvg);
		f.speedMin = x.apply(f.speedMin); f.speedMax = x.apply(f.speedMax); f.speedAvg = x.apply(f.speedAvg); f.length = x.apply(f.length);
	}

	// ------------------------------------------------------------------ banners
	@Override
	public BannerAd[] GetBannerAds(GetBannerAdsParameter p) {
		if (!p.isAdsEnabled())
			return new BannerAd[0];
		return banners.stream().filter(b -> fullscreenBanners.contains(b.id) == p.getIsFullscreen()).toArray(BannerAd[]::new);
	}

	@Override
	public void UpdateShowBannerAds(UpdateShowBannerAdsParameter p) {
		bannerViews.merge(p.getAdId(), p.getAction() == null ? 1 : p.getAction(), Integer::sum);
	}

	// ------------------------------------------------------------------ community
	@Override
	public CommunityMessage[] GetCommunityMessages(GetCommunityMessagesParameter p) {
		long since = p.getLastSynced() == null ? 0 : p.getLastSynced() * 1000;
		return community.stream().filter(c -> c.date.getTime() >= since).sorted(Comparator.comparing((Post c) -> c.date).reversed())
				.map(c -> make(CommunityMessage.class, "id", c.id, "user", user(c.by), "title", c.title, "message", c.text, "date", c.date))
				.toArray(CommunityMessage[]::new);
	}

	@Override
	public void SendBlogEntry(SendBlogEntryParameter p) { community.add(post(user(), user().nickName, p.getText(), new Date())); }

	@Override
	public ForumArea[] GetForumAreas() {
		return areas.entrySet().stream().map(e -> make(ForumArea.class, "id", e.getKey(), "name", e.getValue())).toArray(ForumArea[]::new);
	}

	@Override
	public ForumCategory[] GetForumCategories(GetForumCategoriesParameter p) {
		return forumCategories.entrySet().stream().filter(e -> areaOfCategory.get(e.getKey()).equals(p.getAreaId()))
				.map(e -> make(ForumCategory.class, "id", e.getKey(), "name", e.getValue())).toArray(ForumCategory[]::new);
	}

	@Override
	public ForumTopic[] GetForumTopics(GetForumTopicsParameter p) {
		return topics.stream().filter(t -> p.getCategoryId() != null && t.categoryId == p.getCategoryId())
				.map(t -> make(ForumTopic.class, "id", t.id, "name", t.name, "locked", t.locked)).toArray(ForumTopic[]::new);
	}

	@Override
	public ForumAnswer[] ViewForumTopic(ViewForumTopicParameter p) {
		return topic(p.getTopicId()).answers.stream().map(a -> make(ForumAnswer.class, "id", a.id, "user", user(a.by), "message", a.text, "date", a.date))
				.toArray(ForumAnswer[]::new);
	}

	@Override
	public void CreateForumEntry(CreateForumEntryParameter p) {
		Member me = user();
		Topic t;
		if (p.getTopicId() == null) {
			if (!forumCategories.containsKey(p.getCategoryId()))
				throw new IllegalArgumentException("Unbekannte Kategorie");
			t = topic(p.getCategoryId(), p.getSubject(), false);
		} else {
			t = topic(p.getTopicId());
			if (t.locked)
				throw new SecurityException("Thema gesperrt");
		}
		t.answers.add(post(me, p.getSubject(), p.getMessage(), new Date()));
	}

	private Topic topic(Integer id) {
		return topics.stream().filter(t -> id != null && t.id == id).findFirst().orElseThrow(() -> new IllegalArgumentException("Unbekanntes Thema"));
	}

	@Override
	public Event[] FindEvents(FindEventsParameter p) {
		return find(events, p.getCriteria(), p.getPosition(), p.getSort() == null ? 0 : p.getSort(), p.getCategoryId(), Comparator.comparing(e -> e.date))
				.toArray(Event[]::new);
	}

	@Override
	public OnTour[] FindOnTour(FindOnTourParameter p) {
		return find(onTour, p.getCriteria(), p.getPosition(), p.getSort(), p.getCategoryId(), Comparator.comparing(e -> e.text)).toArray(OnTour[]::new);
	}

	/** Places whose name or description holds the criteria, of the category (0 = all), nearest first for sort 5. */
	private List<Object> find(List<Place> places, String criteria, GPSPosition at, int sort, Integer categoryId, Comparator<Place> order) {
		String text = criteria == null ? "" : criteria.toLowerCase();
		if (sort == ApiConstants.SORT_BY_DISTANCE && at != null && at.getLatitude() != null && at.getLongitude() != null)
			order = Comparator.comparing(e -> meters(at.getLatitude(), at.getLongitude(), e.lat, e.lon));
		return places.stream().filter(e -> e.text.toLowerCase().contains(text) && (categoryId == null || categoryId == 0 || categoryId.equals(e.categoryId)))
				.sorted(order).map(e -> e.item).collect(Collectors.toList());
	}

	@Override
	public User[] GetFriends() {
		Member me = user();
		return members.stream().filter(m -> me.friends.contains(m.id)).map(StandInServer::user).toArray(User[]::new);
	}

	@Override
	public User[] FindUser(FindUserParameter p) {
		String text = p.getCriteria() == null ? "" : p.getCriteria().toLowerCase();
		Predicate<Member> hit = m -> m != anonymous && (m.nickName + " " + m.firstName + " " + m.lastName + " " + m.email).toLowerCase().contains(text);
		return members.stream().filter(hit).sorted(Comparator.comparing(m -> m.nickName.toLowerCase())).map(StandInServer::user).toArray(User[]::new);
	}

	@Override
	public MyMessage[] GetMessages(GetMessagesParameter p) {
		Member me = user();
		return messages.stream().filter(m -> m.to == me && (!Boolean.TRUE.equals(p.getOnlyNew()) || m.read == null)
				&& (p.getLastSync() == null || m.sent.after(p.getLastSync()))).sorted(Comparator.comparing((Msg m) -> m.sent).reversed())
				.map(m -> make(MyMessage.class, "id", m.id, "from", user(m.from), "subject", m.subject, "messageText", m.text, "dateSent", m.sent, "dateRead", m.read))
				.toArray(MyMessage[]::new);
	}

	@Override
	public void SendMessage(SendMessageParameter p) {
		Member me = user();
		List<Member> to = new ArrayList<>();
		for (Integer id : p.getToUserIds())
			to.add(members.stream().filter(m -> m != anonymous && id != null && m.id == id).findFirst().orElseThrow(() -> new IllegalArgumentException("Unbekannter Empfänger " + id)));
		for (Member m : to)
			message(me, m, p.getMessage().getSubject(), p.getMessage().getMessageText(), new Date());
	}

	@Override
	public void ViewMessage(ViewMessageParameter p) {
		Member me = user();
		messages.stream().filter(m -> m.to == me && p.getMessageId() != null && m.id == p.getMessageId() && m.read == null).forEach(m -> m.read = new Date());
	}

	// ------------------------------------------------------------------ helpers
	private static User user(Member m) {
		return make(User.class, "id", m.id, "nickName", m.nickName, "firstName", m.firstName, "lastName", m.lastName, "email", m.email,
				"imageUrl", IMAGES + "user" + m.id + ".png", "rating", 0f);
	}

	/** An object of the app's data class with the given fields set, e.g. make(Country.class, "id", 1, "name", "Österreich"). */
	static <T> T make(Class<T> type, Object... fieldsAndValues) {
		try {
			Constructor<T> c = type.getDeclaredConstructor();
			c.setAccessible(true);
			T o = c.newInstance();
			for (int i = 0; i < fieldsAndValues.length; i += 2) {
				Field f = type.getDeclaredField((String) fieldsAndValues[i]);
				f.setAccessible(true);
				f.set(o, fieldsAndValues[i + 1]);
			}
			return o;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Serializable> T copy(T o) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			new ObjectOutputStream(b).writeObject(o);
			return (T) new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private Member member(String email, String password, String nickName, int memberTypeId) {
		Member m = new Member();
		m.id = ids++;
		m.email = email;
		m.password = password;
		m.nickName = nickName;
		m.memberTypeId = memberTypeId;
		members.add(m);
		return m;
	}

	private Post post(Member by, String title, String text, Date date) {
		Post p = new Post();
		p.id = ids++;
		p.by = by;
		p.title = title;
		p.text = text;
		p.date = date;
		return p;
	}

	private Topic topic(int categoryId, String name, boolean locked) {
		Topic t = new Topic();
		t.id = ids++;
		t.categoryId = categoryId;
		t.name = name;
		t.locked = locked;
		topics.add(t);
		return t;
	}

	private void message(Member from, Member to, String subject, String text, Date sent) {
		Msg m = new Msg();
		m.id = ids++;
		m.from = from;
		m.to = to;
		m.subject = subject;
		m.text = text;
		m.sent = sent;
		messages.add(m);
	}

	private void place(List<Place> list, Object item, String text, Integer categoryId, double lat, double lon, Date date) {
		Place p = new Place();
		p.item = item;
		p.text = text;
		p.categoryId = categoryId;
		p.lat = lat;
		p.lon = lon;
		p.date = date;
		list.add(p);
	}

	private static Date daysFromNow(int days) { return new Date(System.currentTimeMillis() + days * 86400000L); }

	// ------------------------------------------------------------------ seed data
	private void seed() {
		Member bergfex = member("bergfex@upmove.example", "bergfex", "Bergfex", 2);
		Member gipfel = member("gipfel@upmove.example", "gipfel", "Gipfelstürmerin", 0);
		bergfex.firstName = "Hans";
		bergfex.lastName = "Huber";
		gipfel.firstName = "Eva";
		gipfel.lastName = "Moser";
		bergfex.friends.add(gipfel.id);
		gipfel.friends.add(bergfex.id);
		bergfex.folders.add(TourFolder.getTestInstance(ids++, "Lieblingstouren"));
		bergfex.folders.add(TourFolder.getTestInstance(ids++, "Winter"));

		String[] countryNames = { "Österreich", "Deutschland", "Schweiz", "Italien" };
		for (int i = 0; i < countryNames.length; i++)
			countries.add(make(Country.class, "id", i + 1, "name", countryNames[i]));

		categories.add(new Categories(1, "MTB", 10, "Schwierigkeit Uphill", "Schwierigkeit Downhill", "Erforderliche Fitness", "Erforderliche Fahrtechnik"));
		categories.add(new Categories(2, "Skitour", 10, "Schwierigkeit Aufstieg", "Schwierigkeit Abfahrt", "Erforderliche Fitness", "Erforderliche Skitechnik"));
		Object[][] types = { { 1, "Asphalt Hauptstraße", "FF00FF", false, 1 }, { 5, "Asphalt Nebenstraße/Radweg", "8B008B", false, 1 },
				{ 2, "Schotter", "008000", false, 1 }, { 3, "Trail", "E00000", false, 1 }, { 6, "Single Trail", "00008B", false, 1 },
				{ 4, "Tragen/Schieben", "000000", false, 1 }, { 7, "Aufstiegshilfe", "FF6600", true, 1 },
				{ 8, "Piste", "1E90FF", false, 2 }, { 9, "Skiroute", "FF8C00", false, 2 }, { 10, "Gelände", "8B4513", false, 2 },
				{ 11, "Lift", "FF6600", true, 2 } };
		for (Object[] t : types)
			roadTypes.add(new CategorieRoadType((Integer) t[0], (String) t[1], (String) t[2], (Boolean) t[3], (Integer) t[4]));

		// altitude algorithm parameter sets (ids 1-8, values x 1,000,000), per device model
		Object[][] sets = { { 1, "Standard", 13, 20, 20, 2, 2, 100, 600, 6.0 }, { 2, "barometrisch", 5, 30, 30, 1, 1, 50, 300, 3.0 },
				{ 3, "sdk_gphone64_x86_64", 11, 25, 25, 2, 2, 100, 600, 5.5 }, { 4, "robolectric", 9, 15, 15, 3, 3, 80, 300, 4.5 } };
		for (Object[] s : sets) {
			ConfigurationParam[] params = new ConfigurationParam[8];
			for (int i = 0; i < 8; i++)
				params[i] = make(ConfigurationParam.class, "id", i + 1, "value", Math.round(((Number) s[i + 2]).doubleValue() * 1000000));
			configs.add(make(ConfigurationParamContainer.class, "id", s[0], "text", s[1], "params", params));
		}

		track("Wienerwald Runde", "Gemütliche Runde über Forststraßen und Trails.", 1, new double[][] {
				{ 48.2100, 16.2500, 250 }, { 48.2150, 16.2400, 320 }, { 48.2230, 16.2330, 410 }, { 48.2180, 16.2200, 380 }, { 48.2100, 16.2300, 260 } });
		track("Hohe Wand Trail", "Steiler Anstieg, flowiger Trail zurück ins Tal.", 1, new double[][] {
				{ 47.8290, 16.0420, 450 }, { 47.8350, 16.0380, 620 }, { 47.8400, 16.0300, 900 }, { 47.8330, 16.0450, 520 } });
		track("Schneeberg Skitour", "Klassische Skitour auf den Klosterwappen.", 2, new double[][] {
				{ 47.7750, 15.8300, 800 }, { 47.7700, 15.8150, 1400 }, { 47.7670, 15.8050, 2076 } });

		BannerAd bottom = make(BannerAd.class, "id", ids++, "bannerUrls", new String[] { IMAGES + "banner.png" }, "displayDurationMilliseconds", 10000L,
				"linkUrl", ApiConstants.RESOURCE_BASE_URL);
		BannerAd full = make(BannerAd.class, "id", ids++, "bannerUrls", new String[] { IMAGES + "fullscreen.png" }, "bannerUrl", IMAGES + "fullscreen.png",
				"displayDurationMilliseconds", 3000L, "linkUrl", ApiConstants.RESOURCE_BASE_URL, "onlyShowOnce", true);
		banners.add(bottom);
		banners.add(full);
		fullscreenBanners.add(full.id);

		community.add(post(bergfex, "Bergfex", "Heute die Hohe Wand gefahren, Trails sind trocken!", daysFromNow(-1)));
		community.add(post(gipfel, "Gipfelstürmerin", "Wer kommt am Wochenende mit auf den Schneeberg?", daysFromNow(-3)));

		areas.put(1, "Mountainbike");
		areas.put(2, "Skitouren");
		Object[][] cats = { { 1, 1, "Touren" }, { 2, 1, "Technik" }, { 3, 2, "Verhältnisse" } };
		for (Object[] c : cats) {
			forumCategories.put((Integer) c[0], (String) c[2]);
			areaOfCategory.put((Integer) c[0], (Integer) c[1]);
		}
		topic(1, "Forumsregeln", true).answers.add(post(team, "Forumsregeln", "Bitte bleibt freundlich.", daysFromNow(-30)));
		Topic t = topic(1, "Schönste Runde im Wienerwald?", false);
		t.answers.add(post(gipfel, t.name, "Welche Runde könnt ihr empfehlen?", daysFromNow(-5)));
		t.answers.add(post(bergfex, t.name, "Die Wienerwald Runde, unbedingt!", daysFromNow(-4)));

		place(events, make(Event.class, "id", ids++, "name", "Bike-Opening Leogang", "user", user(team),
				"location", make(POILocation.class, "street", "Hütten 39", "postalCode", "5771", "city", "Leogang"), "dateStart", daysFromNow(14),
				"dateEnd", daysFromNow(15), "description", "Saisonstart mit Testbikes und Rennen.", "categoryId", 1, "thumbnailUrl", IMAGES + "event1.png"),
				"Bike-Opening Leogang Saisonstart mit Testbikes und Rennen.", 1, 47.44, 12.72, daysFromNow(14));
		place(events, make(Event.class, "id", ids++, "name", "Skitourentag Obertauern", "user", user(team),
				"location", make(POILocation.class, "street", "Passhöhe 1", "postalCode", "5562", "city", "Obertauern"), "dateStart", daysFromNow(40),
				"dateEnd", daysFromNow(40), "description", "Geführte Touren und LVS-Training.", "categoryId", 2, "thumbnailUrl", IMAGES + "event2.png"),
				"Skitourentag Obertauern Geführte Touren und LVS-Training.", 2, 47.25, 13.56, daysFromNow(40));
		Object[][] spots = { { "Gasthof Hochkar", 148, "Göstling", 47.72, 14.92, "Zimmer und Küche direkt an der Piste." },
				{ "Bike Store Graz", 376, "Graz", 47.07, 15.44, "Werkstatt und Verleih." },
				{ "Klosterwappen Hütte", 353, "Puchberg", 47.77, 15.81, "Bewirtschaftete Almhütte am Schneeberg." } };
		for (Object[] s : spots)
			place(onTour, make(OnTour.class, "id", ids++, "name", s[0], "user", user(team), "location", make(POILocation.class, "city", s[2]),
					"categoryId", s[1], "description", s[5], "thumbnailUrl", IMAGES + "ontour" + s[1] + ".png"),
					s[0] + " " + s[5], (Integer) s[1], (Double) s[3], (Double) s[4], null);

		message(bergfex, gipfel, "Schneeberg", "Ich bin am Samstag dabei!", daysFromNow(-2));
		banners.add(make(BannerAd.class, "id", ids++, "bannerUrls", new String[] { IMAGES + "banner-a.png", IMAGES + "banner-b.png" },
				"displayDurationMilliseconds", 5000L, "linkUrl", ApiConstants.RESOURCE_BASE_URL + "angebot", "onlyShowOnce", true));
	}

	private void track(String name, String description, int categoryId, double[][] points) {
		StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"upmove\"><trk><name>")
				.append(name).append("</name><trkseg>");
		for (double[] p : points)
			gpx.append("<trkpt lat=\"").append(p[0]).append("\" lon=\"").append(p[1]).append("\"><ele>").append(p[2]).append("</ele></trkpt>");
		gpx.append("</trkseg></trk></gpx>");
		Track t = new Track();
		t.setId(ids++);
		t.setName(name);
		t.setDescription(description);
		t.setCategoryId(categoryId);
		t.setOwner(user(team));
		t.setCreated(daysFromNow(-10 - tracks.size()));
		t.setLastUpdate(t.getCreated());
		t.setDownloads(0);
		t.setRating(4f);
		t.setUphill(3f);
		t.setDownhill(3f);
		t.setFitness(3f);
		t.setTechnique(3f);
		t.setThumbnailUrl(IMAGES + "track" + t.getId() + ".png");
		TrackData d = new TrackData();
		d.setId(ids++);
		d.setTrackId(t.getId());
		d.setData(new String[] { gpx.toString() });
		d.setFormat(1);
		measure(t, d);
		tracks.add(t);
		trackData.put(t.getId(), d);
	}
}
