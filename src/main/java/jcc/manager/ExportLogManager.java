/*
 * Writes log records from the logrecordstable into a tab-separated text file under
 * user.dir/exportlogbak, driven by one TaskMainSchema. exportlog prepares the folder and builds a
 * file name from the schedule type and the current time. It writes the header text from param7,
 * then hands the open stream to exportlogToclient. That method builds a date-range query, walks
 * the result set one row at a time and writes the line geteveryline formats for each row. The
 * columns come from the comma list of numbers in param4. m_ldb and m_locale are instance state
 * that each export overwrites, so concurrent exports on one instance share them.
 */
package jcc.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import jcc.loglib.db.LogRecordsTableDB;
import jcc.loglib.db.TaskMainDB;
import jcc.loglib.pubfun.PubFun;
import jcc.loglib.pubfun.UtilProperties;
import jcc.loglib.schema.LogRecordsTableSchema;
import jcc.loglib.schema.TaskMainSchema;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;
import jcc.loglib.vschema.TaskMainSet;

public class ExportLogManager {

	/**
	 * Replaced on every exportlogToclient call and used by that call's read loop and its cleanup.
	 */
	private LogRecordsTableDB m_ldb;
	
	/**
	 * Read once when the class loads, so the export folder follows the process's working directory
	 * at start-up.
	 */
	private static String userDir = System.getProperty("user.dir");
	
	/**
	 * Holds the locale getLocale produced most recently, possibly from an earlier export.
	 * getString reads it, so columns 5 and 6 use whatever locale columns 3 or 4 last set. It stays
	 * null until getLocale has run once.
	 */
	private Locale m_locale;
	
	 /**
	  * Byte 9 is the tab character; str_delimit is the one-character separator placed between
	  * columns.
	  */
	 private static byte[] delimit = {9};
	 private static String str_delimit = new String(delimit) ;
	
	/**
	 * Matches "zh_CN" and "zh_TW" in any case to a language plus country. Any other value becomes
	 * a bare language code, so "en_US" yields language "en_us" and no country. The result is also
	 * stored in m_locale as a side effect. A null argument throws.
	 */
	private Locale getLocale( String langcountry ) {
		if( langcountry.equalsIgnoreCase("zh_CN") ){
			m_locale = new Locale("zh","CN");
			return new Locale("zh","CN");
		}else if( langcountry.equalsIgnoreCase("zh_TW") ){
			m_locale = new Locale("zh","TW");
			return new Locale("zh","TW");
		}else{
			Locale temp = new Locale( langcountry );
			m_locale = temp;
			return temp;
		}
	}
	
	public ExportLogManager()
	{
	}
	
	/**
	 * 如果导出成功返回导出文件名及存放路径
	 * 否则返回一个 size = 0 的字符串
	 */
	public String exportlog(TaskMainSchema tSchema){
		// Returns "" when the path exists as a plain file or the folders cannot be created; "" is
		// the failure signal to callers.
		String curDir = userDir + File.separator + "exportlogbak" + File.separator;
		File curfloder = new File(curDir);
		if(curfloder.exists()){
			if( !curfloder.isDirectory() ){
				return "";
			}
		}
		else{
			if( !curfloder.mkdirs() ){
				return "";
			}
		}

		String exportFileName = curDir+"Exportlog-";
		Calendar ca = Calendar.getInstance(TimeZone.getDefault());
		// The stamp is twelve digits in the default time zone, so two exports of one type within
		// the same second get the same name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
		String nowtime = formatter.format(ca.getTime());


		FileOutputStream logout = null;

		// Types 0 and 1 share the "I-" prefix. For example, type 3 gives "Exportlog-D-" plus
		// twelve digits plus ".csv". Any other type leaves the bare "Exportlog-" with no stamp or
		// extension.
		switch(tSchema.getscheduletype())
		{
		case 0:
			exportFileName +="I-"+ nowtime + ".csv";
			break;
		case 1:
			exportFileName +="I-"+ nowtime + ".csv";
			break;
		case 2:
			exportFileName +="U-"+ nowtime + ".csv";
			break;
		case 3:
			exportFileName +="D-"+ nowtime + ".csv";
			break;
		case 4:
			exportFileName +="W-"+ nowtime + ".csv";
			break;
		case 5:
			exportFileName +="M-"+ nowtime + ".csv";
			break;
		}

		try{
			TimeZone tz;
			// param9 is a time-zone ID; TimeZone.getTimeZone falls back to GMT for an unknown ID,
			// so dates then stay in GMT.
			tz=TimeZone.getTimeZone(tSchema.getparam9());
			
			// For example, "1,2,6" gives three columns in that order.
			String[] itemlist = tSchema.getparam4().split(",");
			
			logout = new FileOutputStream( exportFileName );
			// The header is written unchanged, encoded with the platform default charset.
			logout.write(tSchema.getparam7().getBytes());
			// param5 and param6 are the start and end dates, and param8 is the locale name for
			// description texts. Any failure inside arrives as a RuntimeException and is handled
			// below.
			exportlogToclient(itemlist, tSchema.getparam5(), tSchema.getparam6(), tSchema.getparam8(), tz, logout );

			logout.close();
			return exportFileName;
		}catch (Exception ex){
			try{
				if(logout != null)
					logout.close();
				logout = null;
			}catch(Exception ioex){
			}
			return "";
		}
	}

	/**
	 * 
	 * @param startdate
	 * @param enddate
	 * startdate 为 “ all ” 时表示导出全部日志
	 * startdate 为 “ first ” enddate为 “ last ” 表示导出全部日志
	 *startdate/endate都有时间值时导出指定范围的日志
	 * @param localename  提示语言（Locale.getLanguage）
	 * @param logout 导出日志写入的输出流
	 */
	private void exportlogToclient(String[] itemname , String startdate, String enddate, String localename, TimeZone tz, FileOutputStream logout ){
		String strsql = "";
		ResultSet rs = null;
		// Every variant sorts newest first. With start "first" and an end date X, the query
		// selects rows with GDT before X. With start X and end "last", it selects rows after X.
		// With two dates, it uses SQL between, which includes both ends. Single quotes are doubled
		// so each date stays one SQL string literal.
		if( startdate.compareTo("all")==0 ){
			strsql = "select * from logrecordstable order by GDT DESC";
		}else if( startdate.compareTo("first") ==0 ){
			if( enddate.compareTo("last") == 0 ){
				strsql = "select * from logrecordstable  order by GDT DESC";			
			}else{
				strsql = "select * from logrecordstable where GDT < '" + enddate.replace("'", "''") +"' "+ " order by GDT DESC";
			}
		}else{
			if( enddate.compareTo("last") == 0 ){
				strsql = "select * from logrecordstable where GDT > '" + startdate.replace("'", "''") + "' "+" order by GDT DESC" ;
			}else{
				strsql = "select * from logrecordstable where GDT between '" + startdate.replace("'", "''") + "' and '" + enddate.replace("'", "''") +"' "+ " order by GDT DESC";
			}
		}
		
		LogRecordsTableSchema tLogRecordsTableSchema;
		DBConn conn = null;
		try {
			// The pooled connection is closed on every exit: the null-result return, the normal
			// end and the catch.
			conn = DBConnPool.getConnection();  
			m_ldb = new LogRecordsTableDB(conn);
			
			rs = m_ldb.executeQuery_Allstart( strsql );
        	
			// With no result set, only the header ends up in the file, and exportlog still reports
			// success.
			if( rs == null )	
	        {
	        	conn.close();
	        	return;
	        }
	            		            
			// executeQuery_Allgetonerecord returns null after the last row. Each record is
			// formatted and written at once, so only one row is held in memory.
			while (true){
				tLogRecordsTableSchema = m_ldb.executeQuery_Allgetonerecord(rs);
				if ( tLogRecordsTableSchema == null ){
					break;
				}else {
					String eachline = geteveryline(itemname, tLogRecordsTableSchema, localename, tz);
					logout.write(eachline.getBytes());
				}
			}
			m_ldb.executeQuery_Allstop(rs);
			conn.close();
			return;

		} catch (Exception e) {
			try{
				if( rs != null )
					m_ldb.executeQuery_Allstop(rs);
			}catch(Exception ex){
			}
			try{
				if( conn != null )
					conn.close();
			}catch(Exception ex){
			}
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Walks itemname in order, wrapping each known column in double quotes and following it with a
	 * tab, or with CRLF when it is the last entry. For example, items {"1","6"} give "LogID" tab
	 * "severity text" CRLF. When the last entry is a number without a case, the line gets no CRLF.
	 */
	private String geteveryline(String[] itemname, LogRecordsTableSchema tLogRecordsTableSchema, String localename, TimeZone tz)
	{
		String ret = ""; 
		for( int i=0; i<itemname.length; i++)
		{
			String t = "";
			// Integer.valueOf throws for non-numeric entries, including the single "" that an
			// empty param4 splits into. That aborts the whole export.
			switch( Integer.valueOf( itemname[i] ) ){
			case 1:
				if( i<itemname.length-1 )	t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getLogID()).append("\"").append( str_delimit ).toString();
				else						t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getLogID()).append("\"").append("\r\n").toString();
				ret += t;
				break;
			case 2:
				// GDT must contain ".0". The text before its last occurrence is read as GMT and
				// converted to tz by PubFun.getDateString. Without ".0", index is -1 and substring
				// throws.
				int index = tLogRecordsTableSchema.getGDT().trim().lastIndexOf(".0");
				if( i<itemname.length-1 )
					t = (new StringBuilder()).append("\"").append( PubFun.getDateString(tLogRecordsTableSchema.getGDT().trim().substring(0, index ),TimeZone.getTimeZone("GMT"),tz) ).append("\"").append( str_delimit ).toString();
				else
					t = (new StringBuilder()).append("\"").append( PubFun.getDateString(tLogRecordsTableSchema.getGDT().trim().substring(0, index ),TimeZone.getTimeZone("GMT"),tz) ).append("\"").append("\r\n").toString();
				ret += t;
				break;
			case 3:
				// The short description is looked up under "Event.info.short." plus LogID in the
				// jcc.loglib.logdescription bundle.
				if( i<itemname.length-1 )	t = (new StringBuilder()).append("\"").append(UtilProperties.getResourceStr( getLocale(localename), "Event.info.short." + tLogRecordsTableSchema.getLogID(), "jcc.loglib.logdescription" ) ).append("\"").append( str_delimit ).toString();
				else						t = (new StringBuilder()).append("\"").append(UtilProperties.getResourceStr( getLocale(localename), "Event.info.short." + tLogRecordsTableSchema.getLogID(), "jcc.loglib.logdescription" ) ).append("\"").append("\r\n").toString();
				ret += t;
				break;
			case 4:
				if( i<itemname.length-1 )
				{
					// When the parameter list is null, empty or the text "null", the plain
					// description for LogID is used. Otherwise getCombinedString merges the
					// parameter array into that description.
					if( tLogRecordsTableSchema.getParametersList() == null || tLogRecordsTableSchema.getParametersList().compareTo("") == 0 ||
						tLogRecordsTableSchema.getParametersList().compareTo("null") == 0 )
					{
						t = (new StringBuilder()).append("\"").append(UtilProperties.getResourceStr( getLocale(localename), tLogRecordsTableSchema.getLogID(), "jcc.loglib.logdescription" ) ).append("\"").append(str_delimit).toString();
					}else{
						String d = UtilProperties.getResourceStr( getLocale(localename), tLogRecordsTableSchema.getLogID(), "jcc.loglib.logdescription" );
						if( d == null || d.length() == 0 )	{ String empty = ""; }
						t = (new StringBuilder()).append("\"").append( UtilProperties.getCombinedString(tLogRecordsTableSchema.getParameterArray(),d) ).append("\"").append( str_delimit ).toString();
					}		
				}else{
					if( tLogRecordsTableSchema.getParametersList() == null || tLogRecordsTableSchema.getParametersList().compareTo("") == 0 ||
						tLogRecordsTableSchema.getParametersList().compareTo("null") == 0 )
					{
						t = (new StringBuilder()).append("\"").append(UtilProperties.getResourceStr( getLocale(localename), tLogRecordsTableSchema.getLogID(), "jcc.loglib.logdescription" ) ).append("\"").append("\r\n").toString();
					}else{
						String d = UtilProperties.getResourceStr( getLocale(localename), tLogRecordsTableSchema.getLogID(), "jcc.loglib.logdescription" );
						if( d == null || d.length() == 0 )	{ String empty = ""; }
						t = (new StringBuilder()).append("\"").append( UtilProperties.getCombinedString(tLogRecordsTableSchema.getParameterArray(),d) ).append("\"").append("\r\n").toString();
					}					
				}
				ret += t;
				break;
			case 5:
				// Category and severity go through getString, so they use m_locale rather than
				// localename directly.
				if( i<itemname.length-1 )	t = (new StringBuilder()).append("\"").append(getString( "PLOG.Title.category." + tLogRecordsTableSchema.getCategory()) ).append("\"").append( str_delimit ).toString();
				else						t = (new StringBuilder()).append("\"").append(getString( "PLOG.Title.category." + tLogRecordsTableSchema.getCategory()) ).append("\"").append("\r\n").toString();
				ret += t;
				break;
			case 6:
				if( i<itemname.length-1 )	t = (new StringBuilder()).append("\"").append(getString( "PLOG.Title.severity." + tLogRecordsTableSchema.getServerity()) ).append("\"").append( str_delimit ).toString();
				else						t = (new StringBuilder()).append("\"").append(getString( "PLOG.Title.severity." + tLogRecordsTableSchema.getServerity()) ).append("\"").append("\r\n").toString();
				ret += t;
				break;
			case 7:
				// Columns 7 to 13 copy record fields unchanged inside quotes.
				if( i<itemname.length-1 )	t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getResveredStr02()).append("\"").append( str_delimit ).toString();
				else						t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getResveredStr02()).append("\"").append("\r\n").toString();
				ret += t;
				break;
			case 8:
				if( i<itemname.length-1 )	t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getSvrMAC()).append("\"").append( str_delimit ).toString();
				else						t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getSvrMAC()).append("\"").append("\r\n").toString();
				ret += t;
				break;
			case 9:
				if( i<itemname.length-1 )	t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getDepartment()).append("\"").append( str_delimit ).toString();
				else						t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getDepartment()).append("\"").append("\r\n").toString();
				ret += t;
				break;
			case 10:
				if( i<itemname.length-1 )	t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getLocation()).append("\"").append( str_delimit ).toString();
				else						t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getLocation()).append("\"").append("\r\n").toString();
				ret += t;
				break;
			case 11:
				if( i<itemname.length-1 )	t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getResveredStr03()).append("\"").append( str_delimit ).toString();
				else						t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getResveredStr03()).append("\"").append("\r\n").toString();
				ret += t;
				break;
			case 12:
				if( i<itemname.length-1 )	t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getResveredStr01()).append("\"").append( str_delimit ).toString();
				else						t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getResveredStr01()).append("\"").append("\r\n").toString();
				ret += t;
				break;
			case 13:
				if( i<itemname.length-1 )	t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getDevIDStr()).append("\"").append( str_delimit ).toString();
				else						t = (new StringBuilder()).append("\"").append(tLogRecordsTableSchema.getDevIDStr()).append("\"").append("\r\n").toString();
				ret += t;
				break;
			default:
				break;
			}
		}
		
		
		return ret;
	}
	
	/**
	 * Looks strid up in the logdescription bundle with m_locale. Any exception is printed and
	 * gives "".
	 */
	public String getString(String strid){
		String ret = "";
		try {
			return UtilProperties.getResourceStr( m_locale, strid, "jcc.loglib.logdescription" );
		}catch (Exception ex){
			ex.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Loads the TaskMain row for one fixed task id and closes that connection before exporting,
	 * because exportlogToclient takes its own. It then prints the file path, or an error line when
	 * the result is empty.
	 */
	public static void main( String[] argv ){
		DBConn conn = null;
		String strsql = "select * from TaskMain where taskid = 1219270731359 ";
		TaskMainDB tdb = null;
		
		ExportLogManager elm = new ExportLogManager();
		
		try{
			String result = "";
			
			conn = DBConnPool.getConnection();
			tdb = new TaskMainDB( conn );
			TaskMainSet tset = tdb.executeQuery( strsql );
			conn.close();
			if( tset != null && tset.size()>0 ){
				result = elm.exportlog( tset.get(1) );
				if( result == null || result.equals("") ){
					System.out.println("Error Error Error Error Error ");
				}else{
					System.out.println( result );
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			if( conn != null ){
				try{
					conn.close();
				}catch(Exception ex){
				}
			}
		}	
		
	}
}
