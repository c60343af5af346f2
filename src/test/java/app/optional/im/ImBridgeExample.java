package app.optional.im;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example host: for each line "apiName {json params}" of the file that -Dcalls names (blank
 * lines and lines starting with # skipped) it calls invoke, prints the reply, then every event the
 * module sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ImBridgeExample {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("name a calls file with -Dcalls=PATH");
        }
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String api = space < 0 ? line : line.substring(0, space);
            String params = space < 0 ? "{}" : line.substring(space + 1);
            System.out.println("> " + api + " " + params);
            Host.Reply reply = host.call(api, params);
            System.out.println("< " + (reply.ok ? "ok " : "failed ") + reply.json());
            for (String event : host.events) {
                System.out.println("event " + event);
            }
            host.events.clear();
        }
    }
}
