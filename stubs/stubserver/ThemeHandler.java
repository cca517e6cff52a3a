// Stand-in for the theme catalogue server www.themes.example.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the theme catalogue server www.themes.example (ui.ThemeDownloader).
 * Each folder data/themes/CATEGORY/PACK/ is one zip theme pack: it holds the pack's themes.xml
 * and the images under PATH/res/drawable[-port|-land]/, and is zipped as it is when the server
 * starts.
 * GET /ahome/theme_dl/category.xml lists the category folders;
 * GET /ahome/theme_dl/CATEGORY/themes.xml lists that category's packs (collection="1", size =
 * the zip's length, dates from the newest file of the pack);
 * GET /ahome/theme_dl/CATEGORY/PACK.zip sends the zip. Anything else is 404.
 */
public class ThemeHandler implements HttpHandler {

    static final String BASE = "/ahome/theme_dl/";

    /** category -> (pack name -> zip bytes), in name order. */
    private final Map<String, Map<String, byte[]>> mPacks = new TreeMap<String, Map<String, byte[]>>();
    /** "category/pack" -> yyyy-MM-dd of the pack's newest file. */
    private final Map<String, String> mDates = new TreeMap<String, String>();

    public ThemeHandler() {
        File[] categories = new File(StubServer.dataDir(), "themes").listFiles();
        if (categories == null) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (File category : categories) {
            File[] packs = category.listFiles();
            if (!category.isDirectory() || packs == null) {
                continue;
            }
            Map<String, byte[]> zips = new TreeMap<String, byte[]>();
            for (File pack : packs) {
                if (pack.isDirectory()) {
                    try {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        ZipOutputStream zip = new ZipOutputStream(bo);
                        long newest = addToZip(zip, pack, "");
                        zip.close();
                        zips.put(pack.getName(), bo.toByteArray());
                        mDates.put(category.getName() + "/" + pack.getName(), format.format(new Date(newest)));
                    } catch (IOException e) {
                        throw new IllegalStateException("cannot zip theme pack " + pack, e);
                    }
                }
            }
            mPacks.put(category.getName(), zips);
        }
    }

    /** Adds the files under dir to the zip with names relative to the pack; returns the newest mtime. */
    private static long addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        long newest = 0;
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                newest = Math.max(newest, addToZip(zip, f, prefix + f.getName() + "/"));
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
                newest = Math.max(newest, f.lastModified());
            }
        }
        return newest;
    }

    /** Registers the theme, font and widget catalogue stand-ins (this one, FontHandler and WidgetHandler) with the stub server. */
    static void registerCatalogues() {
        StubServer.register("www.themes.example", new ThemeHandler());
        StubServer.register("downloads.example", new FontHandler());
        StubServer.register("www.widgets.example", new WidgetHandler());
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(BASE)) {
            StubServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        String rest = path.substring(BASE.length());
        if (rest.equals("category.xml")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><categories>");
            for (String category : mPacks.keySet()) {
                sb.append("<category name=\"").append(StubServer.xml(category)).append("\"/>");
            }
            StubServer.send(exchange, 200, "text/xml", sb.append("</categories>").toString());
            return;
        }
        int slash = rest.indexOf('/');
        Map<String, byte[]> packs = slash < 0 ? null : mPacks.get(rest.substring(0, slash));
        if (packs == null) {
            StubServer.send(exchange, 404, "text/plain", "no such category");
            return;
        }
        String category = rest.substring(0, slash);
        String file = rest.substring(slash + 1);
        if (file.equals("themes.xml")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><themes>");
            for (Map.Entry<String, byte[]> e : packs.entrySet()) {
                String date = mDates.get(category + "/" + e.getKey());
                sb.append("<theme name=\"").append(StubServer.xml(e.getKey()))
                        .append("\" category=\"").append(StubServer.xml(category))
                        .append("\" publish_date=\"").append(date)
                        .append("\" modified_date=\"").append(date)
                        .append("\" size=\"").append(e.getValue().length)
                        .append("\" screenshot=\"\" collection=\"1\"/>");
            }
            StubServer.send(exchange, 200, "text/xml", sb.append("</themes>").toString());
            return;
        }
        byte[] zip = file.endsWith(".zip") ? packs.get(file.substring(0, file.length() - 4)) : null;
        if (zip == null) {
            StubServer.send(exchange, 404, "text/plain", "no such theme");
            return;
        }
        StubServer.send(exchange, 200, "application/zip", zip);
    }
}
