/*
 * start builds one instance per JVM. It loads the PKCS12 keystore and opens two listeners: HTTPS
 * serves /provider_v2.php and HTTP serves every path. provider answers by request_id and counts
 * store_download calls in an atomic counter. file maps a path to zipped or raw bytes, and null
 * becomes a 404 with no body. Only the top-level files of a folder go into a zip; subfolders are
 * skipped.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacement for the maker's servers, which can't be had here: guides.example (https, 443),
 * install.example and offmaps.example (http, 80), resolved to this machine by stubs/hosts. It
 * serves the guides kept as plain folders in its data folder (-Dstub.data, a folder a guide code):
 * the code request answers a known code with "<zip url>&<code>" and any other with a status line;
 * a guide's zip holds its folder's files, flat; its images lie under content/<code>/all/; the
 * offline map of a guide is its map/ folder, zipped.
 */
public class GuideServer {

	private static GuideServer sRunning;

	private final File mData;
	private final AtomicInteger mStoreDownloads = new AtomicInteger();
	private HttpsServer mHttps;
	private HttpServer mHttp;

	GuideServer(File pData) {
		mData = pData;
	}

	/**
	 * Starts the servers once for this JVM, with the certificate -Dstub.keystore names.
	 */
	public static synchronized GuideServer start() throws Exception {
		if (sRunning == null) {
			GuideServer aServer = new GuideServer(new File(System.getProperty("stub.data", "stubs/data")));
			aServer.listen(new File(System.getProperty("stub.keystore", "target/stub.p12")));
			sRunning = aServer;
		}
		return sRunning;
	}

	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.mHttps.stop(0);
			sRunning.mHttp.stop(0);
			sRunning = null;
		}
	}

	/**
	 * How many downloads the app confirmed.
	 */
	public int storeDownloads() {
		return mStoreDownloads.get();
	}

	void listen(File pKeystore) throws Exception {
		KeyStore aKeyStore = KeyStore.getInstance("PKCS12");
		aKeyStore.load(new FileInputStream(pKeystore), "changeit".toCharArray());
		KeyManagerFactory aKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		aKeys.init(aKeyStore, "changeit".toCharArray());
		SSLContext aSsl = SSLContext.getInstance("TLS");
		aSsl.init(aKeys.getKeyManagers(), null, null);

		mHttps = HttpsServer.create(new InetSocketAddress(443), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(aSsl));
		mHttps.createContext("/provider_v2.php", new HttpHandler() {
			public void handle(HttpExchange pExchange) throws IOException {
				answer(pExchange, 200, provider(query(pExchange)).getBytes("UTF-8"));
			}
		});
		mHttp = HttpServer.create(new InetSocketAddress(80), 0);
		mHttp.createContext("/", new HttpHandler() {
			public void handle(HttpExchange pExchange) throws IOException {
				byte[] aBody = file(pExchange.getRequestURI().getPath());
				answer(pExchange, aBody == null ? 404 : 200, aBody == null ? new byte[0] : aBody);
			}
		});
		mHttps.start();
		mHttp.start();
	}

	String provider(Map<String, String> pQuery) {
		String aCode = pQuery.get("code");
		if ("store_download".equals(pQuery.get("request_id"))) {
			return "status=7000&stored=" + mStoreDownloads.incrementAndGet();
		}
		if (!"get_content_per_code".equals(pQuery.get("request_id"))) {
			return "status=1000&message=Unbekannte Anfrage";
		}
		if (aCode == null || !new File(mData, aCode + "/main.tlc").isFile()) {
			return "status=4000&message=Der Code " + aCode + " ist nicht gültig.";
		}
		return "http://install.example/content/" + aCode + "/" + aCode + ".zip&" + aCode;
	}

	/**
	 * /content/<code>/<code>.zip: the guide; /content/<code>/all/<file>: one of its files;
	 * /<code>/android_map_<code>.zip: its offline map. Null for anything else.
	 */
	byte[] file(String pPath) throws IOException {
		String[] aParts = pPath.substring(1).split("/");
		if (aParts.length == 3 && aParts[0].equals("content") && aParts[2].equals(aParts[1] + ".zip")) {
			return zip(new File(mData, aParts[1]));
		}
		if (aParts.length == 4 && aParts[0].equals("content") && aParts[2].equals("all")) {
			File aFile = new File(mData, aParts[1] + "/" + aParts[3]);
			return aFile.isFile() ? Files.readAllBytes(aFile.toPath()) : null;
		}
		if (aParts.length == 2 && aParts[1].equals("android_map_" + aParts[0] + ".zip")) {
			return zip(new File(mData, aParts[0] + "/map"));
		}
		return null;
	}

	static byte[] zip(File pFolder) throws IOException {
		File[] aFiles = pFolder.listFiles();
		if (aFiles == null) {
			return null;
		}
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		ZipOutputStream aZip = new ZipOutputStream(aBytes);
		for (File aFile : aFiles) {
			if (aFile.isFile()) {
				aZip.putNextEntry(new ZipEntry(aFile.getName()));
				aZip.write(Files.readAllBytes(aFile.toPath()));
				aZip.closeEntry();
			}
		}
		aZip.close();
		return aBytes.toByteArray();
	}

	static Map<String, String> query(HttpExchange pExchange) throws IOException {
		Map<String, String> aQuery = new HashMap<String, String>();
		String aRaw = pExchange.getRequestURI().getRawQuery();
		for (String aPair : aRaw == null ? new String[0] : aRaw.split("&")) {
			int aEquals = aPair.indexOf('=');
			if (aEquals > 0) {
				aQuery.put(aPair.substring(0, aEquals), URLDecoder.decode(aPair.substring(aEquals + 1), "UTF-8"));
			}
		}
		return aQuery;
	}

	static void answer(HttpExchange pExchange, int pStatus, byte[] pBody) throws IOException {
		pExchange.sendResponseHeaders(pStatus, pBody.length == 0 ? -1 : pBody.length);
		OutputStream aOut = pExchange.getResponseBody();
		aOut.write(pBody);
		aOut.close();
	}
}
