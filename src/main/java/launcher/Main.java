/*
 * Prints the records from the two readers to standard output as tag-like blocks, taking each file
 * path from a system property with a built-in default. main calls only testDB2HDFSReader.
 */
package launcher;

import com.jalrolix.bi.spark.util.interpreter.DB2HDFSReader;
import com.jalrolix.bi.spark.util.interpreter.HDFS2DBReader;

import java.util.ArrayList;

public class Main {
	public static void main(String[] args) throws Throwable  { 
		testDB2HDFSReader();
	}
	
	public static void testDB2HDFSReader() throws Throwable {
		String filePath = System.getProperty("db2hdfs.mappings", "D:\\Users\\devuser\\scalar\\workspace\\_build\\scmd-db2hdfs-mappings.xml");
		
		DB2HDFSReader reader = new DB2HDFSReader();
		
		// read returns a raw ArrayList, which is assigned here to a typed list; index 0 is the
		// joinId and index 1 is the element's trimmed text, printed as sql.
		ArrayList<ArrayList<String>> result = reader.read(filePath);
		for(int i=0; i<result.size(); i++) {
			ArrayList<String> arr = result.get(i);
			
			String s = "<mapping>\n";
			
			s += "\t joinId = " + arr.get(0) + "\n";
			s += "\t sql = " + arr.get(1) + "\n";
			
			s += "</mapping>";
			
			System.out.println ( s );
		}
	}
	
	public static void testHDFS2DBReader() throws Throwable {
		String filePath = System.getProperty("hdfs2db.mappings", "D:\\Users\\devuser\\scalar\\workspace\\_build\\scmd-hdfs2db-mappings.xml");
		
		HDFS2DBReader reader = new HDFS2DBReader();
		
		ArrayList<ArrayList<String>> result = reader.read(filePath);
		for(int i=0; i<result.size(); i++) {
			ArrayList<String> arr = result.get(i);
			
			String s = "";
			
			// The first record comes from the datasource element only when that element appears
			// before mappings in the file; each later record is printed as a four-entry field
			// mapping.
			if(i == 0) {
				s = "<datasource>\n";
				
				s += "\t className = " + arr.get(0) + "\n";
				
				s += "\t url = " + arr.get(1) + "\n";
				s += "\t username = " + arr.get(2) + "\n";
				// The password at index 3 is never printed.
				s += "\t password = ******\n";
				
				s += "</datasource>";
				
				System.out.println ( s );
			}
			else {
				s = "<field-mapping>\n";
				
				s += "\t joinId = " + arr.get(0) + "\n";
				s += "\t columnName = " + arr.get(1) + "\n";
				s += "\t positionInLine = " + arr.get(2) + "\n";
				s += "\t dataType = " + arr.get(3) + "\n";
				
				s += "</field-mapping>";

				System.out.println ( s );
			}
		}
	}
}
