/*
 * Checks MetaInfo's lookups and its key/value store. Each test calls RabbitTool.initWorkers first,
 * creates records with createMeta and reads them back through findSingle, findList and getAll. The
 * finder assertions share tenant 1 and group "G", so creating more records with those keys changes
 * what they expect.
 */
package models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orchestration.utils.RabbitTool;

import org.fest.assertions.Assertions;
import org.fest.assertions.MapAssert;
import org.junit.Test;

public class MetaInfoTest {

    @Test
    public void testFinders() {
        RabbitTool.initWorkers();
        MetaInfo older = MetaInfo.createMeta(1L, "G", "a");
        MetaInfo newer = MetaInfo.createMeta(1L, "G", "a");
        MetaInfo.createMeta(2L, "G", "a");
        MetaInfo other = MetaInfo.createMeta(1L, "G", "b");

        Assertions.assertThat(MetaInfo.findSingle(1L, "G", "a").getIncrement()).isEqualTo(newer.getIncrement());
        Assertions.assertThat(MetaInfo.findSingle(1L, "G", " ").getIncrement()).isEqualTo(other.getIncrement());
        Assertions.assertThat(MetaInfo.findSingle(1L, "H", "a")).isNull();

        // Tenant 1, group "G" holds older, newer and other, in creation order. The expected page,
        // newer then older, fits a newest-first list that skips 1 and takes 2, with the null key
        // matching both "a" and "b".
        List<MetaInfo> page = MetaInfo.findList(1L, "G", null, 1, 2);
        Assertions.assertThat(page).hasSize(2);
        Assertions.assertThat(page.get(0).getIncrement()).isEqualTo(newer.getIncrement());
        Assertions.assertThat(page.get(1).getIncrement()).isEqualTo(older.getIncrement());
    }

    @Test
    public void testPutMeta() {
        RabbitTool.initWorkers();
        MetaInfo meta = MetaInfo.createMeta(3L, "G", "a");
        meta.putMeta("k1", "v1");
        meta.putMeta("k2", "v2");
        Map<String, String> map = new HashMap<String, String>();
        map.put("k2", "w2");
        map.put("k3", "w3");
        meta.putMeta(map);

        Assertions.assertThat(MetaInfo.findSingle(3L, "G", "a").getAll()).hasSize(3).includes(
                MapAssert.entry("k1", "v1"), MapAssert.entry("k2", "w2"), MapAssert.entry("k3", "w3"));
    }
}
