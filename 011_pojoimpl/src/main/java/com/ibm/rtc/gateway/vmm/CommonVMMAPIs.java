package com.ibm.rtc.gateway.vmm;

import com.ibm.websphere.wim.SchemaConstants;
import com.ibm.websphere.wim.Service;
import com.ibm.websphere.wim.client.LocalServiceProvider;
import com.ibm.websphere.wim.exception.EntityNotFoundException;
import com.ibm.websphere.wim.exception.WIMException;
import com.ibm.websphere.wim.util.SDOHelper;

import commonj.sdo.DataObject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Look-ups of persons and groups in the application server's user directory for the admin MBean,
 * through its directory service as 007's VMMService calls it. Results are maps of property name to
 * value; an entry's id is its uniqueId.
 */
public class CommonVMMAPIs implements SchemaConstants {

    private static final CommonVMMAPIs INSTANCE = new CommonVMMAPIs();
    /**
     * Only these attributes go into the result maps, and only when the entity has them; uniqueId
     * is always added.
     */
    private static final String[] ATTRIBUTES = { "uid", "cn", "mail" };

    public static CommonVMMAPIs getInstance() {
        return INSTANCE;
    }

    /**
     * Each look-up builds a new LocalServiceProvider.
     */
    private static Service service() throws WIMException {
        return new LocalServiceProvider(null);
    }

    private static Map<String, String> properties(DataObject entity) {
        Map<String, String> m = new HashMap<String, String>();
        // Every result map has this key, which the other methods return as the entry's id.
        m.put("uniqueId", entity.getDataObject(DO_IDENTIFIER).getString("uniqueId"));
        for (String name : ATTRIBUTES)
            if (entity.getString(name) != null)
                m.put(name, entity.getString(name));
        return m;
    }

    private static List<DataObject> search(String expression) throws WIMException, RemoteException {
        DataObject root = SDOHelper.createRootDataObject();
        SDOHelper.createControlDataObject(root, null, "SearchControl").setString(PROP_EXPRESSION, expression);
        return service().search(root).getList(DO_ENTITIES);
    }

    /** The entity of this uniqueId, with its groups when level is not null (0: nested too, 1: direct); null if none. */
    private static DataObject get(String uniqueId, Integer level) throws WIMException, RemoteException {
        DataObject root = SDOHelper.createRootDataObject();
        SDOHelper.createEntityDataObject(root, null, "Entity").createDataObject(DO_IDENTIFIER).set("uniqueId", uniqueId);
        // The group control is added only when groups are wanted: 0 includes nested groups, 1 only
        // direct ones.
        if (level != null)
            SDOHelper.createControlDataObject(root, null, "GroupMembershipControl").set("level", level);
        try {
            // A single entity is expected for a uniqueId; not finding it yields null instead of an
            // exception.
            return (DataObject) service().get(root).getList(DO_ENTITIES).get(0);
        } catch (EntityNotFoundException e) {
            return null;
        }
    }

    /** Persons whose uid, cn or mail matches the expression ("*" matches any text). */
    public List getPropertiesBySearchExp(int criteriaType, String value, int maxResult) throws WIMException, RemoteException {
        List result = new ArrayList();
        for (DataObject person : search("@xsi:type='PersonAccount' and (uid=\"" + value + "\" or cn=\"" + value
                + "\" or mail=\"" + value + "\")")) {
            // A maxResult of 0 or less means no cap. The check runs before each add, so with
            // maxResult 10 the list stops at 10 maps.
            if (maxResult > 0 && result.size() >= maxResult)
                break;
            result.add(properties(person));
        }
        return result;
    }

    /** Ids of the groups the user belongs to; with recursive, also the groups of those groups. */
    public List getListGroupsOfUser(String userId, boolean recursive) throws WIMException, RemoteException {
        // recursive maps to level 0 and non-recursive to level 1; an unknown user gives an empty
        // list.
        DataObject person = get(userId, recursive ? 0 : 1);
        List result = new ArrayList();
        if (person != null)
            for (Object group : person.getList("groups"))
                result.add(properties((DataObject) group).get("uniqueId"));
        return result;
    }

    public Map getPersonPropertiesByVMMID(String[] vmmIds) throws WIMException, RemoteException {
        return byId(vmmIds, "PersonAccount");
    }

    public Map getGroupPropertiesByVMMID(String[] vmmIds) throws WIMException, RemoteException {
        return byId(vmmIds, "Group");
    }

    private Map byId(String[] vmmIds, String type) throws WIMException, RemoteException {
        Map result = new HashMap();
        for (String id : vmmIds) {
            DataObject entity = get(id, null);
            // Ids that are not found or have the other type are left out. The result is keyed by
            // the requested ids, so a duplicate id gives one entry.
            if (entity != null && type.equals(entity.getType().getName()))
                result.put(id, properties(entity));
        }
        return result;
    }

    /** The ids of the persons with this mail address, under the address. */
    public Map<String, List> getVMMIDByEmailAddress(String email) throws WIMException, RemoteException {
        List ids = new ArrayList();
        for (DataObject person : search("@xsi:type='PersonAccount' and mail=\"" + email + "\""))
            ids.add(properties(person).get("uniqueId"));
        Map<String, List> result = new HashMap<String, List>();
        result.put(email, ids);
        return result;
    }
}
