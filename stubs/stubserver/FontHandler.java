// Stand-in for the font catalogue server downloads.example.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the font catalogue server downloads.example (ui.FontDownloader).
 * data/fonts.txt names each font, its catalogue file name, its package and a font of this
 * machine (found under /usr/share/fonts, or as fonts/NAME on the class path) whose bytes are
 * served under the catalogue's file name.
 * GET /ahome/fonts/fonts.xml lists the fonts whose source was found, with size = its length;
 * GET /ahome/fonts/FILE sends that font. Anything else is 404.
 */
public class FontHandler implements HttpHandler {

    static final String BASE = "/ahome/fonts/";

    private static final File SYSTEM_FONTS = new File("/usr/share/fonts");

    /** catalogue file name -> the font row (name, file, package, source). */
    private final Map<String, String[]> mFonts = new LinkedHashMap<String, String[]>();
    /** catalogue file name -> font bytes. */
    private final Map<String, byte[]> mData = new LinkedHashMap<String, byte[]>();

    public FontHandler() {
        try {
            for (String[] row : StubServer.readData("fonts.txt")) {
                byte[] data = readFont(row[3]);
                if (data != null) {
                    mFonts.put(row[1], row);
                    mData.put(row[1], data);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fonts.txt", e);
        }
    }

    private static byte[] readFont(String name) throws IOException {
        File file = find(SYSTEM_FONTS, name);
        if (file != null) {
            return Files.readAllBytes(file.toPath());
        }
        InputStream in = FontHandler.class.getClassLoader().getResourceAsStream("fonts/" + name);
        if (in == null) {
            in = ClassLoader.getSystemResourceAsStream("fonts/" + name);
        }
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int c = in.read(buf); c != -1; c = in.read(buf)) {
                bo.write(buf, 0, c);
            }
            return bo.toByteArray();
        } finally {
            in.close();
        }
    }

    private static File find(File dir, String name) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File f : files) {
            File found = f.isDirectory() ? find(f, name) : (f.getName().equals(name) ? f : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String file = path.startsWith(BASE) ? path.substring(BASE.length()) : "";
        if (file.equals("fonts.xml")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><fonts>");
            for (String[] row : mFonts.values()) {
                sb.append("<font name=\"").append(StubServer.xml(row[0]))
                        .append("\" file=\"").append(StubServer.xml(row[1]))
                        .append("\" size=\"").append(mData.get(row[1]).length)
                        .append("\" screenshot=\"\" package=\"").append(StubServer.xml(row[2]))
                        .append("\"/>");
            }
            StubServer.send(exchange, 200, "text/xml", sb.append("</fonts>").toString());
        } else if (mData.containsKey(file)) {
            StubServer.send(exchange, 200, "application/octet-stream", mData.get(file));
        } else {
            StubServer.send(exchange, 404, "text/plain", "no such font");
        }
    }
}
