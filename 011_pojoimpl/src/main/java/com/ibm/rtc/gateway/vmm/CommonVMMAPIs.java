package com.ibm.rtc.gateway.vmm;

import com.ibm.websphere.wim.exception.WIMException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Look-ups of persons and groups in the user directory for the admin MBean. The directory is the
 * properties file named by the system property rtc.vmm.directory: for each entry id,
 * <id>.type (person or group), <id>.uid, <id>.cn, <id>.mail and <id>.groups (ids of the groups the
 * entry belongs to, comma separated). Results are maps of property name to value.
 */
public class CommonVMMAPIs {

    private static final CommonVMMAPIs INSTANCE = new CommonVMMAPIs();

    public static CommonVMMAPIs getInstance() {
        return INSTANCE;
    }

    private Properties directory() throws WIMException {
        Properties p = new Properties();
        String file = System.getProperty("rtc.vmm.directory");
        if (file == null)
            throw new WIMException("no user directory: set rtc.vmm.directory");
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (Exception e) {
            throw new WIMException("cannot read the user directory " + file + ": " + e);
        }
        return p;
    }

    private static Set<String> ids(Properties d, String type) {
        Set<String> ids = new LinkedHashSet<String>();
        for (String key : d.stringPropertyNames())
            if (key.endsWith(".type") && type.equals(d.getProperty(key)))
                ids.add(key.substring(0, key.length() - 5));
        return ids;
    }

    private static Map<String, String> properties(Properties d, String id) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("uniqueId", id);
        for (String name : new String[] { "uid", "cn", "mail" })
            if (d.getProperty(id + "." + name) != null)
                m.put(name, d.getProperty(id + "." + name));
        return m;
    }

    /** Persons whose uid, cn or mail matches the expression ("*" matches any text). */
    public List getPropertiesBySearchExp(int criteriaType, String value, int maxResult) throws WIMException {
        Properties d = directory();
        Pattern p = Pattern.compile(Pattern.quote(value).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
        List result = new ArrayList();
        for (String id : ids(d, "person")) {
            Map<String, String> m = properties(d, id);
            for (String name : new String[] { "uid", "cn", "mail" }) {
                if (m.get(name) != null && p.matcher(m.get(name)).matches()) {
                    result.add(m);
                    break;
                }
            }
            if (maxResult > 0 && result.size() >= maxResult)
                break;
        }
        return result;
    }

    /** Ids of the groups the user (an entry id or uid) belongs to; with recursive, also their groups. */
    public List getListGroupsOfUser(String userId, boolean recursive) throws WIMException {
        Properties d = directory();
        String id = userId;
        for (String person : ids(d, "person"))
            if (userId.equals(d.getProperty(person + ".uid")))
                id = person;
        Set<String> groups = new LinkedHashSet<String>();
        List<String> todo = new ArrayList<String>();
        todo.add(id);
        while (!todo.isEmpty()) {
            String g = d.getProperty(todo.remove(0) + ".groups", "");
            for (String group : g.split(",")) {
                if (group.trim().length() > 0 && groups.add(group.trim()) && recursive)
                    todo.add(group.trim());
            }
        }
        return new ArrayList(groups);
    }

    public Map getPersonPropertiesByVMMID(String[] vmmIds) throws WIMException {
        return byId(vmmIds, "person");
    }

    public Map getGroupPropertiesByVMMID(String[] vmmIds) throws WIMException {
        return byId(vmmIds, "group");
    }

    private Map byId(String[] vmmIds, String type) throws WIMException {
        Properties d = directory();
        Map result = new HashMap();
        for (String id : vmmIds)
            if (type.equals(d.getProperty(id + ".type")))
                result.put(id, properties(d, id));
        return result;
    }

    /** The ids of the persons with this mail address, under the address. */
    public Map<String, List> getVMMIDByEmailAddress(String email) throws WIMException {
        Properties d = directory();
        List ids = new ArrayList();
        for (String id : ids(d, "person"))
            if (email.equalsIgnoreCase(d.getProperty(id + ".mail")))
                ids.add(id);
        Map<String, List> result = new HashMap<String, List>();
        result.put(email, ids);
        return result;
    }
}
