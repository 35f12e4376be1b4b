/*
 * Implements IRemote for other processes by querying a local HTTP server on the port AdotService
 * reports and returning JSON text. Any failure reaches the caller only as a bare RemoteException.
 */
package com.galtator.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galtator.android.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteService extends Service {
	
	private static final String TAG="RemoteService";

	@Override
	public IBinder onBind(Intent intent) {
		return mbinder;
	}
 
	private final IRemote.Stub mbinder=new IRemote.Stub() {
		
		@Override
		public String getVideoByChannel(String cate) throws RemoteException {
			String result="";
			int port=AdotService.getAdotPort(RemoteService.this);
			try{
				String jsonContent;
				String vurl="http://127.0.0.1:"+port+"/base/ai?opt=getVideos&key="+cate;
				Log.d(TAG, vurl);
				jsonContent = AdotService.getHttpText(vurl,"UTF-8");
				JSONObject obj=new JSONObject(jsonContent);
				String videosurl=obj.optString("url");
				if(videosurl==null||videosurl.trim().length()==0){
					videosurl=obj.optString("reserveurl");
				}
				jsonContent = AdotService.getHttpText(videosurl,"UTF-8");
				// Keeps only the outermost braces, so a wrapper such as "cb({...})" becomes
				// "{...}"; text with no braces throws here.
				jsonContent=jsonContent.substring(jsonContent.indexOf("{"),jsonContent.lastIndexOf("}")+1);
				LogUtils.d(TAG, "jsonContent2="+jsonContent);
				JSONObject _obj=new JSONObject(jsonContent);
				JSONArray array=_obj.optJSONArray("videos");
				if(array==null||array.length()==0){
					array=_obj.optJSONArray("cates");
				}
				obj.put("videos", array);
				result=obj.toString();
			}catch(Exception ex){
				ex.printStackTrace();
				throw new RemoteException();
			}
			return result;
		}
		@Override
		public String getEpgByChannel(String cate) throws RemoteException {
			String result="";
				try {
					int port=AdotService.getAdotPort(RemoteService.this);
					result = AdotService.getHttpText("http://127.0.0.1:"+port+"/getVideoByChannel?type=epg&key="+cate, "UTF-8");
					int start=result.indexOf("{");
					int last=result.lastIndexOf("}");
					if(start!=-1&&last>start){
						result=result.substring(start, last+1);
					}
				} catch (Exception e) {
					throw new RemoteException();
				}
			return result;
		}
	};

}
