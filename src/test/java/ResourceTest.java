import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Issue 7 (all jobs): every resource path the live code names loads. */
public class ResourceTest {

    static void add(List<String> l, String prefix, int from, int to, String suffix) {
        for (int i = from; i <= to; i++) {
            if (i != 4 || !prefix.startsWith("dialogues")) {
                l.add(prefix + i + suffix);
            }
        }
    }

    @Test
    public void everyNamedResourceLoads() throws Exception {
        Host.start();
        List<String> l = new ArrayList<>();
        // The names the code builds with a number.
        add(l, "arsenal/", 0, 11, ".png");
        add(l, "towers/", 0, 11, ".png");
        add(l, "towers/tower_text_", 0, 11, ".png");
        add(l, "/towers/", 0, 11, ".sprite");
        add(l, "enemy/enemy", 0, 5, ".png");
        add(l, "game/rank", 1, 9, ".png");
        add(l, "menu/menu_cover", 0, 5, ".png");
        add(l, "dialogues/dialogue_a_", 0, 7, ".bmt");
        add(l, "dialogues/dialogue_b_", 0, 7, ".bmt");
        Pattern p = Pattern.compile("loadImage\\(\"([^\"]+)\"\\)|\"([\\w/]+\\.(sprite|sce|bmt|anu|mid))\"");
        for (File f : new File("src/main/java").listFiles()) {
            if (!f.getName().equals("BattleScreen.java")) {
                Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
                while (m.find()) {
                    l.add(m.group(1) != null ? m.group(1) + ".png" : m.group(2));
                }
            }
        }
        assertTrue(l.size() > 200);
        for (String r : l) {
            String n = r.substring(r.charAt(0) == '/' ? 1 : 0, r.lastIndexOf('.'));
            if (r.endsWith(".png")) {
                assertNotNull(r, Util.loadImage(n));
            } else if (r.endsWith(".sprite")) {
                FrameData s = new FrameData(r, null);
                assertTrue(r, s.modules.length > 0 && s.animationCount > 0);
                Image img = getClass().getResource("/" + n + ".png") == null ? null : Util.loadImage(n);
                for (int[] md : s.modules) {
                    assertTrue(r, img == null || md[0] + md[2] <= img.getWidth() && md[1] + md[3] <= img.getHeight());
                }
            } else if (r.endsWith(".sce")) {
                SceneMap map = new SceneMap(r, (byte) 0);
                assertTrue(r, map.width >= 8 && map.height >= 8);
            } else if (r.endsWith(".bmt")) {
                assertTrue(r, Util.readTextResource(r).length() > 0);
            } else if (r.equals("/cg/cg.anu")) { // ImageLoader names /logo/logo.anu, nothing loads it
                Cutscene c = FileLoader.loadFile(r, false, ImageLoader.getInstance());
                assertTrue(c.durations.length > 0);
                for (Image[] i : c.images) {
                    assertNotNull(i[0]);
                }
            } else if (r.endsWith(".mid")) {
                assertNotNull(r, getClass().getResource(r));
            }
        }
    }
}
