/*
 * Stores per-tenant records, each keyed by a group and an optional id, with a JSON-encoded
 * string-to-string map, in the meta_info table through one static ORMLite DAO. init must run with
 * a JDBC URL before any other method, because every insert, query, update and delete goes through
 * metaDao. createMeta inserts a new row; findSingle and findList return matches newest first by
 * the generated key. getMetaKey and getAll decode the JSON on each call. The putMeta methods merge
 * entries into it, stamp dateUpdated and write the whole row back through save.
 */
package models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "meta_info")
@DatabaseTable(tableName = "meta_info")
public class MetaInfo {

    private static final transient long serialVersionUID = 1685747445;
    /**
     * One Gson shared by every instance to encode and decode the metadata map.
     */
    private static transient Gson gson = new Gson();
    /**
     * Lock used only by init's double-checked creation of the DAO.
     */
    private static Object token = new Object();
    /**
     * Null until init succeeds; shared by every instance and static method.
     */
    private static Dao<MetaInfo, Integer> metaDao;

    /**
     * Database-generated key; the finders sort on its column in descending order, so the latest
     * insert comes first.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "meta_info_id")
    private long increment;
    @Column(name = "tenant_id")
    private long tenant;
    @Column(name = "groups")
    private String group;
    @Column(name = "id")
    private String id; // id for metastore
    /**
     * Epoch milliseconds from System.currentTimeMillis, as is dateUpdated.
     */
    @Column(name = "date_create")
    private long dateCreated;
    @Column(name = "date_updated")
    private long dateUpdated;
    /**
     * JSON object of string keys and values; null on a new row until the first putMeta.
     */
    @Column(name = "metadata")
    private String metadata;

    /**
     * Instances come from createMeta or from rows the DAO reads back.
     */
    private MetaInfo() {
    }

    /**
     * Inserts the new row right away; a failed insert throws rather than return an unsaved object.
     */
    public static MetaInfo createMeta(long _tenant, String group, String id) {

        MetaInfo m = new MetaInfo();
        m.group = group;
        m.id = id;
        m.dateCreated = System.currentTimeMillis();
        // A new row starts with both timestamps equal.
        m.dateUpdated = m.dateCreated;
        m.setTenant(_tenant);
        try {

            metaDao.create(m);
        } catch (Exception e) {

            throw new RuntimeException(e);
        }

        return m;
    }

    /**
     * A null or whitespace-only id is dropped from the filter, so the group's newest row for the
     * tenant is returned whatever its id. For example, id "  " trims to length 0 and takes the
     * group-only branch.
     */
    public static MetaInfo findSingle(long _tenant, String group, String id) {
        List<MetaInfo> list = null;

        if (id == null || id.trim().length() == 0) {
            try {

                QueryBuilder<MetaInfo, Integer> qb = metaDao.queryBuilder();
                qb.orderBy("meta_info_id", false);
                qb.where().
                        eq("groups", group).and().
                        eq("tenant_id", _tenant);
                // Offset 0 and limit 1 return just the top row of the descending order.
                qb.offset(new Long(0));
                qb.limit(new Long(1));

                list = qb.query();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {

                QueryBuilder<MetaInfo, Integer> qb = metaDao.queryBuilder();
                qb.orderBy("meta_info_id", false);
                qb.where().
                        eq("groups", group).and().
                        eq("tenant_id", _tenant).
                        and().eq("id", id);
                qb.offset(new Long(0));
                qb.limit(new Long(1));

                list = qb.query();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // list stays null if the query threw, which returns null as findList does.
        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Uses the same filters as findSingle but pages through the newest-first order; for example,
     * offset 20 and limit 10 give the 21st to 30th newest matches. No match yields an empty list,
     * and a failed query yields null.
     */
    public static List<MetaInfo> findList(long _tenant, String group, String id, int offset, int limit) {
        List<MetaInfo> list = null;


        if (id == null || id.trim().length() == 0) {
            try {

                QueryBuilder<MetaInfo, Integer> qb = metaDao.queryBuilder();
                qb.orderBy("meta_info_id", false);
                qb.where().
                        eq("groups", group).and().
                        eq("tenant_id", _tenant);
                qb.offset(new Long(offset));
                qb.limit(new Long(limit));

                list = qb.query();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {

                QueryBuilder<MetaInfo, Integer> qb = metaDao.queryBuilder();
                qb.orderBy("meta_info_id", false);
                qb.where().
                        eq("groups", group).and().
                        eq("tenant_id", _tenant).
                        and().eq("id", id);
                qb.offset(new Long(offset));
                qb.limit(new Long(limit));

                list = qb.query();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return list;
    }

    /**
     * Decodes the whole metadata JSON on every call. The result is null for an absent key, for
     * null metadata and for text that does not parse as a string map.
     */
    public String getMetaKey(String key) {
        Map<String, String> map = null;
        try {
            map = gson.fromJson(metadata,
                    new TypeToken<Map<String, String>>() {
                    }.getType());
            if (map == null) {
                map = new HashMap<String, String>();
            }


        } catch (Exception e) {
            map = new HashMap<String, String>();
        }

        return map.get(key);
    }

    /**
     * Returns a freshly decoded map, so changing it does not alter this record; use putMeta to
     * persist changes.
     */
    public Map<String, String> getAll() {

        Map<String, String> map = null;
        try {
            map = gson.fromJson(metadata,
                    new TypeToken<Map<String, String>>() {
                    }.getType());
            if (map == null) {
                map = new HashMap<String, String>();
            }

        } catch (Exception e) {
            map = new HashMap<String, String>();
        }

        return map;
    }

    /**
     * Overwrites any earlier value for the key, then stamps the update time and writes the row.
     */
    public void putMeta(String key, String value) {
        putMetaInternal(key, value);
        // Stamped before save so the same update carries it.
        this.dateUpdated = System.currentTimeMillis();
        this.save();
    }

    public void save() {

        try {
            // ORMLite matches the row by the id field, here increment, and returns the count of
            // rows updated, which is printed with the JSON.
            System.out.println("Update " + metaDao.update(this) + ", " + this.metadata);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void delete() {
        try {
            metaDao.delete(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes, modifies and re-encodes the map. For example, metadata {"a":"1"} with put("b","2")
     * becomes {"a":"1","b":"2"}. If the stored text does not parse, it is replaced by a map
     * holding only the new key.
     */
    private void putMetaInternal(String key, String value) {
        Map<String, String> map = null;
        try {
            map = gson.fromJson(metadata,
                    new TypeToken<Map<String, String>>() {
                    }.getType());
            if (map == null) {
                map = new HashMap<String, String>();
            }
            map.put(key, value);
        } catch (Exception e) {
            map = new HashMap<String, String>();
            map.put(key, value);
        }

        metadata = gson.toJson(map, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    /**
     * Merges each entry in turn, decoding and re-encoding once per entry, but stamps dateUpdated
     * and saves only once at the end.
     */
    public void putMeta(Map<String, String> map) {
        for (Map.Entry<String, String> e : map.entrySet()) {

            putMetaInternal(e.getKey(), e.getValue());
        }
        this.dateUpdated = System.currentTimeMillis();
        this.save();
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return group;
    }

    /**
     * @param group the group to set
     */
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * @return the dateCreated
     */
    public long getDateCreated() {
        return dateCreated;
    }

    /**
     * @param dateCreated the dateCreated to set
     */
    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * @return the dateUpdated
     */
    public long getDateUpdated() {
        return dateUpdated;
    }

    /**
     * @param dateUpdated the dateUpdated to set
     */
    public void setDateUpdated(long dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    /**
     * @return the increment
     */
    public long getIncrement() {
        return increment;
    }

    /**
     * @param increment the increment to set
     */
    public void setIncrement(long increment) {
        this.increment = increment;
    }

    /**
     * Only the first successful call's URL takes effect; later calls return without using their
     * argument.
     */
    public static void init(String jdbc) {
        // The outer check skips locking once the DAO exists. The inner check stops two threads
        // that both passed the outer check from each creating a DAO.
        if (metaDao == null) {
            synchronized (token) {
                if (metaDao == null) {
                    ConnectionSource connectionSource = null;
                    try {
                        connectionSource = new JdbcConnectionSource(jdbc);
                        metaDao = DaoManager.createDao(connectionSource, MetaInfo.class);
                    } catch (Exception e) {
                        // On failure metaDao stays null, so a later init call tries again.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void setTenant(long tenant) {
        this.tenant = tenant;
    }

    public long getTenant() {
        return tenant;
    }
}
