/*
 * Reads a JSON change set, writes its "revision" value to a file named revision beside the output,
 * then turns each change into one SQL statement written to the output file in change-set order.
 * Plain entities become INSERT, UPDATE or DELETE by change type. Entities ending in "_tr" are kept
 * only for the requested language and become UPDATEs of the owner table's row.
 */
package ru.garsalin.parkpatriot.dbimport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;

public class Main {
	/**
	 * Jackson fills these public fields from one element of the "changes" array; rowid is the row
	 * that updates and deletes target.
	 */
	private static class Change {
		public static final int ADDED = 0;
		public static final int UPDATED = 1;
		public static final int DELETED = 2;
		public int id;
		public String entity;
		public int changetype;
		public int rowid;
		public ObjectNode data;
	};

	/**
	 * A timestamp shaped like 2020-01-02T03:04:05.678Z becomes epoch milliseconds as text; single
	 * quotes are then doubled so the value fits in a SQL string literal.
	 */
	static String text(String s) {
		if (s.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.\\d{3}Z"))
			s = String.valueOf(DatatypeConverter.parseDateTime (s).getTimeInMillis());
		return s.replaceAll("'", "''");
	}

	/**
	 * Doubles embedded double quotes, so a"b becomes "a""b".
	 */
	private static String ident(String s) {
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Field names are walked twice in the same order, so the column list and the value list line
	 * up; JSON null becomes NULL and anything else a quoted literal.
	 */
	static void insert(Writer out, String table, ObjectNode o)
			throws IOException {
		String sql = "INSERT INTO " + ident(table) + "(";
		boolean first = true;
		for (Iterator<String> it = o.getFieldNames(); it.hasNext();) {
			if (first) first = false;
			else sql += ", ";
			sql += ident(it.next());
		}
		sql += ") VALUES(";
		first = true;
		for (Iterator<String> it = o.getFieldNames(); it.hasNext();) {
			if (first) first = false;
			else sql += ", ";
			JsonNode val = o.get(it.next());
			if (val.isNull())
				sql += "NULL";
			else
				sql += "'" + text(val.getValueAsText()) + "'";
		}
		sql += ");\n";
		out.write(sql);
	}

	/**
	 * The row is matched on a column named id, whatever the table.
	 */
	static void update(Writer out, String table, int id, ObjectNode o)
			throws IOException {
		String sql = "UPDATE " + ident(table) + " SET ";
		boolean first = true;
		for (Iterator<String> it = o.getFieldNames(); it.hasNext();) {
			if (first) first = false;
			else sql += ", ";
			String key = it.next();
			JsonNode val = o.get(key);
			sql += ident(key) + " = ";
			if (val.isNull())
				sql += "NULL";
			else
				sql += "'" + text(val.getValueAsText()) + "'";
		}
		sql += " WHERE id = " + id + ";\n";
		out.write(sql);
	}

	static void delete(Writer out, String table, int id)
			throws IOException {
		String sql = "DELETE FROM " + ident(table) + " WHERE id = " + id + ";\n";
		out.write(sql);
	}

	static void generateSql(String json, int langid, String to) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(json));
		ObjectMapper mapper = new ObjectMapper();
		JsonNode changeSet = mapper.readTree(in);
		
		// An output name with no directory puts revision in the working directory.
		String dir = new File(to).getParent();
		if (dir == null)
			dir = ".";
		
		Writer revFile = new FileWriter(dir+"/revision");
		try {
			revFile.write(changeSet.get("revision").getValueAsText());
		} finally {
			revFile.close();
		}
		
		Writer out = new BufferedWriter(new FileWriter(to));
		try {
			JsonNode changes = changeSet.get("changes");

			TypeReference<List<Change>> typeRef =
				new TypeReference<List<Change>>() {};
			for (Change change : (List<Change>)
				 mapper.readValue(changes.traverse(), typeRef)) {

				boolean isTranslation = change.entity.endsWith("_tr");
				String table = !isTranslation ? change.entity :
						change.entity.substring(0, change.entity.length() - 3);

				if (!isTranslation) {
					// Added and updated changes without data are skipped, since only a delete can
					// work from rowid alone; unknown change types write nothing.
					if (change.data == null && change.changetype != Change.DELETED) continue;
					switch(change.changetype) {
					case Change.ADDED:
						insert(out, table, change.data);
						break;
					case Change.UPDATED:
						// id is dropped so the UPDATE does not rewrite the key.
						change.data.remove("id");
						update(out, table, change.rowid, change.data);
						break;
					case Change.DELETED:
						delete(out, table, change.rowid);
						break;
					}
				} else {
					// Other languages are skipped, and languageid is removed before writing;
					// deleted translations write nothing.
					if (change.data == null ||
						change.data.get("languageid").getIntValue() != langid)
						continue;

					change.data.remove("languageid");
					switch(change.changetype) {
					case Change.ADDED:
					case Change.UPDATED:
						// Need to set owner's id otherwise
						// we can not refer translation
						if (table.endsWith("s"))
							table = table.substring(0, table.length() - 1);
						// Entity cities_tr gives table cities, then city, so the owner column is
						// cityid; its value picks the row, and both it and id leave the SET list.
						String idkey = table + "id";
					    int rowid = change.data.get(idkey).getIntValue();
					    change.data.remove("id");
					    change.data.remove(idkey);
						update(out, change.entity.substring(0, change.entity.length() - 3),
							rowid, change.data);
						break;
					}
				}
			}
		} finally {
			out.close();
		}
	}

	public static void main(String[] args) {
		if (args.length != 3) {
			System.err.println ("Usage: dbimport <db.json> <langid> <out.sql>");
			return;
		}
		
		String json = args[0];
		// A non-numeric langid throws here, before any file is opened.
		int langid = Integer.parseInt(args[1]);
		String to   = args[2];
		
		try {
			generateSql(json, langid, to);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
