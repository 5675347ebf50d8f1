/*
 * Stand-in for the application server's user directory. Its people come from a properties file, named by the system
 * property rtc.directory (else the class path resource /directory.properties; else the directory is empty), one key a
 * person and attribute: <uid>.cn, <uid>.mail, <uid>.principalName, <uid>.uniqueName (distinguished name, by default
 * uid=<uid>,o=local) and <uid>.uniqueId (by default <uid>); <uid>.type=group makes the entry a Group, and <uid>.groups
 * names the groups (their uids, comma separated) that a person or group belongs to.
 * get finds the entity whose identifier gives its externalName (distinguished name) or uniqueId, with a
 * GroupMembershipControl also its groups (level 1: direct ones, else nested ones too); search takes the SearchControl
 * expression: its @xsi:type='<type>' keeps entities of that type, and every attr="value" (or 'value', * matching any
 * text) that an entity matches selects it.
 */
package com.ibm.websphere.wim.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.websphere.wim.SchemaConstants;
import com.ibm.websphere.wim.Service;
import com.ibm.websphere.wim.exception.EntityNotFoundException;
import com.ibm.websphere.wim.exception.WIMException;
import com.ibm.websphere.wim.util.SDOHelper;

import commonj.sdo.DataObject;

public class LocalServiceProvider implements Service {

	private static final String[] ATTRIBUTES = { "cn", "mail", "uid", "principalName" };
	private static final Pattern TERM = Pattern.compile("(\\w+)\\s*=\\s*([\"'])(.*?)\\2");
	private static final Pattern TYPE = Pattern.compile("@xsi:type\\s*=\\s*'(\\w+)'");

	private final Properties people = new Properties();
	private final List<String> uids = new ArrayList<String>();

	public LocalServiceProvider(Object context) throws WIMException {
		String file = System.getProperty("rtc.directory");
		try {
			InputStream in = file != null ? new FileInputStream(file) : LocalServiceProvider.class.getResourceAsStream("/directory.properties");
			if (in != null) {
				try {
					people.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			throw new WIMException("cannot read the directory: " + e);
		}
		TreeSet<String> ids = new TreeSet<String>();
		for (String key : people.stringPropertyNames()) ids.add(key.substring(0, key.lastIndexOf('.')));
		uids.addAll(ids);
	}

	private String attribute(String uid, String name) {
		if (name.equals("uid")) return uid;
		if (name.equals("uniqueName")) return people.getProperty(uid + ".uniqueName", "uid=" + uid + ",o=local");
		if (name.equals("uniqueId")) return people.getProperty(uid + ".uniqueId", uid);
		return people.getProperty(uid + "." + name);
	}

	private String type(String uid) {
		return "group".equals(people.getProperty(uid + ".type")) ? "Group" : "PersonAccount";
	}

	private DataObject entity(String uid) {
		DataObject person = SDOHelper.create(type(uid));
		// The same attributes are always filled in, whereas the real directory returns only the
		// properties a PropertyControl asks for.
		for (String a : ATTRIBUTES) {
			if (attribute(uid, a) != null) person.set(a, attribute(uid, a));
		}
		DataObject id = person.createDataObject(SchemaConstants.DO_IDENTIFIER);
		id.set("externalName", attribute(uid, "uniqueName"));
		id.set("uniqueName", attribute(uid, "uniqueName"));
		id.set("uniqueId", attribute(uid, "uniqueId"));
		id.set("repositoryId", "local");
		return person;
	}

	public DataObject get(DataObject root) throws WIMException {
		DataObject result = SDOHelper.createRootDataObject();
		for (Object o : root.getList(SchemaConstants.DO_ENTITIES)) {
			DataObject id = ((DataObject) o).getDataObject(SchemaConstants.DO_IDENTIFIER);
			String dn = id.getString("externalName"), uniqueId = id.getString("uniqueId");
			String found = null;
			for (String uid : uids) {
				if ((dn != null && dn.equalsIgnoreCase(attribute(uid, "uniqueName")))
						|| (uniqueId != null && uniqueId.equals(attribute(uid, "uniqueId")))) found = uid;
			}
			if (found == null) throw new EntityNotFoundException(dn != null ? dn : uniqueId);
			DataObject entity = entity(found);
			for (Object c : root.getList(SchemaConstants.DO_CONTROLS)) {
				DataObject control = (DataObject) c;
				if (!control.getType().getName().equals("GroupMembershipControl")) continue;
				boolean nested = !"1".equals(String.valueOf(control.get("level")));
				List<String> groups = new ArrayList<String>();
				for (int i = -1; i < groups.size() && (i < 0 || nested); i++) {
					for (String g : people.getProperty((i < 0 ? found : groups.get(i)) + ".groups", "").split(",")) {
						if (uids.contains(g.trim()) && !groups.contains(g.trim())) groups.add(g.trim());
					}
				}
				for (String g : groups) entity.getList("groups").add(entity(g));
			}
			result.getList(SchemaConstants.DO_ENTITIES).add(entity);
		}
		return result;
	}

	public DataObject search(DataObject root) {
		DataObject result = SDOHelper.createRootDataObject();
		for (Object o : root.getList(SchemaConstants.DO_CONTROLS)) {
			String expression = ((DataObject) o).getString(SchemaConstants.PROP_EXPRESSION);
			if (expression == null) continue;
			Matcher type = TYPE.matcher(expression);
			String wanted = type.find() ? type.group(1) : null;
			List<String[]> terms = new ArrayList<String[]>();
			// Terms are ORed here whatever joins them, unlike the real directory, which honours
			// and and or in the expression.
			for (Matcher m = TERM.matcher(type.replaceAll("")); m.find();) terms.add(new String[] { m.group(1), m.group(3) });
			for (String uid : uids) {
				if (wanted != null && !wanted.equals(type(uid))) continue;
				for (String[] t : terms) {
					String value = attribute(uid, t[0]);
					String glob = "\\Q" + t[1].replace("*", "\\E.*\\Q") + "\\E";
					if (value != null && Pattern.compile(glob, Pattern.CASE_INSENSITIVE).matcher(value).matches()) {
						result.getList(SchemaConstants.DO_ENTITIES).add(entity(uid));
						break;
					}
				}
			}
		}
		return result;
	}
}
