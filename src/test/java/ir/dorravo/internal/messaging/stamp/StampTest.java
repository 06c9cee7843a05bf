/*
 * Checks how ParcelStamp types cache their data. A OneTime stamp writes the data from its first
 * collection on every write, while a Dynamic stamp calls collectStampData again on each write.
 * Every anonymous stamp draws from the shared collect counter, so the numbers in the JSON show
 * which collection produced a given write.
 */
package ir.dorravo.internal.messaging.stamp;

import static org.junit.Assert.assertEquals;

import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import okio.Buffer;

import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class StampTest {

    private final Moshi moshi = new Moshi.Builder().build();
    /**
     * JUnit makes a new instance for each test, so every test starts counting from zero, and the
     * first collect of a test returns 1.
     */
    private int collected;

    /**
     * Serializes the stamp through Moshi into an in-memory Okio buffer and returns the text, so
     * assertions compare the exact JSON.
     */
    private String write(ParcelStamp stamp) throws IOException {
        Buffer buffer = new Buffer();
        stamp.toJson(moshi, JsonWriter.of(buffer));
        return buffer.readUtf8();
    }

    private Map<String, Object> collect() {
        // The pre-increment makes the first call yield {n:1} and the next {n:2}. Because the value
        // changes on each call, any repeated collection shows up in the output.
        return Map.of("n", ++collected);
    }

    @Test
    public void aOneTimeMapStampWritesItsFirstSnapshotForEver() throws IOException {
        MapStamp.OneTime stamp = new MapStamp.OneTime() {
            @Override public String getName() { return "device"; }
            @Override public Map<String, Object> collectStampData() { return collect(); }
        };
        assertEquals("{\"n\":1}", write(stamp));
        assertEquals("{\"n\":1}", write(stamp));
        // getStampData hands back the cached snapshot and does not collect again; a second
        // collection would have made it read 2.
        assertEquals(Map.of("n", 1), stamp.getStampData());
    }

    @Test
    public void aDynamicMapStampCollectsOnEveryWrite() throws IOException {
        MapStamp.Dynamic stamp = new MapStamp.Dynamic() {
            @Override public String getName() { return "network"; }
            @Override public Map<String, Object> collectStampData() { return collect(); }
        };
        assertEquals("{\"n\":1}", write(stamp));
        assertEquals("{\"n\":2}", write(stamp));
    }

    @Test
    public void listStampsKeepOrRecollectTheirMaps() throws IOException {
        ListStamp.OneTime once = new ListStamp.OneTime() {
            @Override public String getName() { return "apps"; }
            @Override public List<Map<String, Object>> collectStampData() { return List.of(collect()); }
        };
        ListStamp.Dynamic dynamic = new ListStamp.Dynamic() {
            @Override public String getName() { return "cells"; }
            @Override public List<Map<String, Object>> collectStampData() { return List.of(collect(), collect()); }
        };
        // Interleaving the writes proves the counter is shared. The dynamic stamp's two entries
        // take 2 and 3, the one-time stamp still writes 1, and the next dynamic write takes 4 and
        // 5.
        assertEquals("[{\"n\":1}]", write(once));
        assertEquals("[{\"n\":2},{\"n\":3}]", write(dynamic));
        assertEquals("[{\"n\":1}]", write(once));
        assertEquals("[{\"n\":4},{\"n\":5}]", write(dynamic));
    }
}
