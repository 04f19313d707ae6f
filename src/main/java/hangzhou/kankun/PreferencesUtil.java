/*
 * Static helpers that keep string pairs in the private "SP" preferences file, fetch an HTTP body
 * as text, stream a URL into a local file, and pick a server host and region tag for a device. The
 * host and region helpers both test whether a "<mac>_version" key was ever saved, relying on
 * getValue returning "none" for absent keys. So one saveData call for that key changes both
 * results at once.
 */
package hangzhou.kankun;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class  PreferencesUtil {
	public static String filePathString ="http://app.vendor.example/kkeps.bin";//对应升级文件的HTPP路径	
	public static String serverVersionPathString="http://us.vendor.example:8099/VendorHardwareVersion/vendor.do";
	public static void saveData(Context context,String key, String value)
	{
		SharedPreferences sp=context.getSharedPreferences("SP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key,value);
		// commit writes to storage synchronously and blocks the caller until the write finishes.
		editor.commit();
	}
	public static String getValue(Context context,String key)
	{
		SharedPreferences sp=context.getSharedPreferences("SP", Context.MODE_PRIVATE);
		// Absent keys come back as the literal "none", which getServerNameByMac and isUs compare
		// against. A value actually stored as "none" looks the same as no value.
		String value=sp.getString(key, "none");
		return value;
	}
	public static String getHttpContent(String url){
		// Lines are joined without their line breaks, so a body of "a\nb" comes back as "ab".
		String return_string = "";
		HttpURLConnection connection = null;
        try{
            URL address_url = new URL(url);
            connection = (HttpURLConnection) address_url.openConnection();   
            connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
            // Any status other than 200, and any exception, falls through to the empty string.
            // Callers cannot tell a failure from an empty body.
            if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){ 
            	//成功连接 
            	InputStream inputStream = connection.getInputStream();
    			BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream,"utf-8" ));
    			String line;
    			while((line = reader.readLine()) !=null) { 
    				return_string += line;
    			}
    			return return_string;
            }
        }catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) 
        {
            e.printStackTrace();
        } finally 
        {
            if (connection != null) 
            {
                // Runs on every path, including after the early return inside the try.
                connection.disconnect();
            }
        }
        return "";
	}
    public static String getServerNameByMac(Context context, String mac)
    {
    	String serverNameString="";
		// Once any "<mac>_version" entry is stored, the second host is chosen; until then, the
		// first one is.
		if(getValue(context,mac+"_version").equals("none"))
		{
			System.out.println("wis.partner.example");
			serverNameString="wis.partner.example";
		}else
		{
			serverNameString="us.vendor.example";
		}
		return serverNameString;
    }
	/**
	 * Returns "US" when a version entry exists for the MAC and null otherwise, using the same test
	 * as getServerNameByMac.
	 */
	public static String isUs(Context context, String mac)
	{
		if(getValue(context,mac+"_version").equals("none"))
		{
			return null;
		}
		return "US";
	}
	
    /**
     * Copies the response body into des in 2048-byte chunks, replacing any existing file. It
     * returns true only when the copy and flush finish without an exception.
     */
    public static boolean downloadFile(String src,String des)  
    {    
        boolean result = false;    
        BufferedInputStream bis = null;    
        BufferedOutputStream bos = null;    
        try    
        {    
            File file = new File(des);    
            URL url = new URL(src);    
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();    
            httpConn.connect();    
            bis = new BufferedInputStream(httpConn.getInputStream());    
            bos = new BufferedOutputStream(new FileOutputStream(file));    
            byte[] buf = new byte[2048];    
            int length = bis.read(buf);    
            while(length != -1)    
            {    
                bos.write(buf, 0, length);    
                length = bis.read(buf);    
            }    
            bos.flush();    
            bis.close();
            httpConn.disconnect();    
            result = true;    
        }     //end of try    
        catch(Exception e)    
        {    
            e.printStackTrace();    
            result = false;    
        }    
        finally    
        {    
            try    
            {    
                bis.close();    
                bos.close();    
            }     
            catch (Exception e)    
            {    
                e.printStackTrace();    
            }    
        }    
            
        return result;    
    }    
}
