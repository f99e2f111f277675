/*
 * Wraps a REST server client into login, logout, registration, game-list retrieval, push-device
 * registration and login-state checks. The server and endpoint come from string resources. The
 * constructor reads the stored uid and session cookie from preferences, and the session-bound
 * methods attach that cookie to every client they build. Calls that need a token fetch it on one
 * client, hand it to a second client, and make the real call on that second client; logout also
 * uses a third client. Malformed-JSON, IO and service-unavailable failures become result values or
 * a fallback, and the last open JsonReader is closed in finally.
 */
package com.brinoto.ikoid;

import android.content.Context;
import android.text.Html;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.util.MalformedJsonException;

import com.insready.drupalcloud.RESTServerClient;
import com.insready.drupalcloud.ServiceNotAvailableException;

import java.io.IOException;

public class RESTcall {
	
	//Rest server
	static final String TAG = "ikoid:RESTcall";
	/**
	 * Stored user id, or -1 when none is saved; passed to the game-list request.
	 */
	private Integer uid;
	/**
	 * Stored session cookie, or null when none is saved; set as the session on each client that
	 * needs one.
	 */
	private String cookie;
	/**
	 * Used for resource lookups and handed to every client built here.
	 */
	private Context ctx;
	
	public RESTcall(Context ctx){
		
		this.ctx = ctx;
		this.uid = Preferences.getSettings(ctx).getInt("uid", -1);
		this.cookie = Preferences.getSettings(ctx).getString("cookie", null);
		
	}

	/**
	 * Logs the user in.
	 * @param mEmail
	 * @param mPassword
	 */
	public LoginResult login(String mEmail, String mPassword){
		//Rest server client
		RESTServerClient rsc = new RESTServerClient(ctx.getString(R.string.SERVER),
				ctx.getString(R.string.ENDPOINT), ctx);
		
		LoginResult result = new LoginResult();
		
		JsonReader jsr = null;
		
		String unknownError = "Unknown Error";
		try{
			//user.login returns a json object with the user on success or an array with an error message.
			jsr = rsc.userLogin(mEmail, mPassword);
			
			// A successful login answers with an object, and a failure answers with an array
			// holding a message.
			if (jsr.peek() == JsonToken.BEGIN_OBJECT) {
				jsr.beginObject();
				while(jsr.hasNext()){
					String name = jsr.nextName();
					// Entering the nested user object without leaving it lets the same loop read
					// its uid and name keys. For example,
					// {"sessid":..,"user":{"uid":5,"name":"a"}} skips sessid, sets uid 5, then
					// succeeds on name.
					if(name.equals("user")){
						jsr.beginObject();
					}else if(name.equals("uid")){
						result.setUid(jsr.nextInt());
					}else if(name.equals("name")){
						result.setUser(jsr.nextString());
						// Success is set only when a name arrives, and the session the client now
						// holds is copied into the result.
						result.setSuccess(true);
						result.setSession(rsc.getSession());
						// Returning here still runs finally, which closes the reader.
						return result;
					}else{
						jsr.skipValue();
					}
				}
				// Reached when the object ends without a name key.
				result.setError(unknownError);
				result.setSuccess(false);
			}else
			if (jsr.peek() == JsonToken.BEGIN_ARRAY) {
				jsr.beginArray();
				if(jsr.hasNext()){
					// Only the first array element is used, and it is read as a string.
					result.setError(jsr.nextString());
					result.setSuccess(false);
				}else{
					result.setError(unknownError);
					result.setSuccess(false);
				}
			}else{
				result.setError(unknownError);
				result.setSuccess(false);
			}
				
		}catch (MalformedJsonException e) {
			result.setError("ikoid.com is in maintenance,\nwe will be back shortly.");
			result.setSuccess(false);
		} catch (ServiceNotAvailableException e) {
			result.setError("You are offline.");
			result.setSuccess(false);
		}catch (IOException e) {
			result.setError("You are offline.");
			result.setSuccess(false);
		}
		finally{
		    if (jsr != null) {
		    	try {
		    		jsr.close();
		    	} catch (IOException e) {
		    		//handle close exception - nothing to do
		    	}
		    }
		}
		return result;
	}
	
	/**
     * Logout from the server.
     * Returns true only if the server confirmed the logout.
     */
    public boolean logout(){
    	
    	JsonReader jsr = null;
		RESTServerClient rsc = new RESTServerClient(ctx.getString(R.string.SERVER),
			ctx.getString(R.string.ENDPOINT), ctx);
		// Each request step uses its own client that carries the same cookie. rsc fetches the
		// token, rsc2 connects with it, and rsc3 logs out with it.
		RESTServerClient rsc2 = new RESTServerClient(ctx.getString(R.string.SERVER),
				ctx.getString(R.string.ENDPOINT), ctx);
		RESTServerClient rsc3 = new RESTServerClient(ctx.getString(R.string.SERVER),
				ctx.getString(R.string.ENDPOINT), ctx);
		rsc.setSession(cookie);
		rsc2.setSession(cookie);
		rsc3.setSession(cookie);
		String token = null;
    	
		try{
			jsr = rsc.retrieveToken();
    		if (jsr.peek() == JsonToken.BEGIN_OBJECT) {
				jsr.beginObject();
				// Only the first key is checked; if it is not token, rsc2 connects without a
				// token.
				String name = jsr.nextName();		
				if(name.equals("token")){
					token = jsr.nextString();
					rsc2.setToken(token);
				}
			}
    		// The token reader is closed before the next one takes its place. Only the last
    		// reader held in jsr is closed in finally.
    		jsr.close();
    		// The connect response tells whether the server still sees a logged-in user.
    		jsr = rsc2.systemConnect();
    		if (jsr.peek() == JsonToken.BEGIN_OBJECT) {
				jsr.beginObject();
				while(jsr.hasNext()){
					String name = jsr.nextName();
					if(name.equals("user")){
						jsr.beginObject();
						// The uid must be the first key of the user object, and a nonzero uid
						// means the session is still live on the server. Short-circuiting skips
						// nextInt when the key is not uid.
						if(jsr.nextName().equals("uid") && jsr.nextInt()!=0){
							Log.d(TAG,"User is still logged in");
							rsc3.setToken(token);
							//logout
							jsr.close();
							jsr = rsc3.userLogout();
							// The logout response is an array whose first element must be boolean
							// true to count as confirmed.
							jsr.beginArray();
							if(jsr.peek() == JsonToken.BOOLEAN && jsr.nextBoolean()){
								//successfully logged out
								return true;
							}
						}
					}else{
						jsr.skipValue();
					}
				}
			}
    	}catch (MalformedJsonException e) {
    		// Any failure reports the logout as not confirmed.
    		return false;
    	} catch (IOException e) {
    		return false; //you don't need to call a logout as you are offline
    	} catch (ServiceNotAvailableException e) {
    		return false; //you don't need to call a logout as you are offline
    	}finally{
		    if (jsr != null) {
		    		try {
		    			jsr.close();
		    		} catch (IOException e) {
		    			//handle close exception - nothing to do
		    		}
		    	}
		}
    	// Reached when uid is 0, no user key appears, or the server does not return true.
    	return false;
    }
    
    /**
	 * Registers a new user.
	 * @param mEmail
	 * @param mPassword
	 */
	public RegisterResult register(String mEmail, String mPassword){
		//Rest server client
		RESTServerClient rsc = new RESTServerClient(ctx.getString(R.string.SERVER),
				ctx.getString(R.string.ENDPOINT), ctx);
		
		RegisterResult result = new RegisterResult();
		JsonReader jsr = null;
		
		String unknownError = "Unknown Error";
		try{
			//user.register returns a json object with the uid or form errors, or an array with an error message.
			jsr = rsc.userRegister(mEmail, mPassword);
			
			if (jsr.peek() == JsonToken.BEGIN_OBJECT) {
				jsr.beginObject();
				while(jsr.hasNext()){
					String name = jsr.nextName();
					// A uid key means the account was created.
					if(name.equals("uid")){
						result.setUid(jsr.nextInt());
						result.setSuccess(true);
						return result;
					}else if(name.equals("form_errors")){
						if (jsr.peek() == JsonToken.BEGIN_OBJECT) {
							jsr.beginObject();
							while(jsr.hasNext()){
								name = jsr.nextName();
								// The mail and pass messages arrive as HTML and are reduced to
								// plain text. Reading stops after pass, so later keys are ignored.
								if(name.equals("mail")){
									//the server sends the messages as html
									result.setMailError(Html.fromHtml(jsr.nextString()).toString());
								}else if(name.equals("pass")){
									result.setPassError(Html.fromHtml(jsr.nextString()).toString());
									break;
								}else{
									jsr.skipValue();
								}
							}
							result.setSuccess(false);
						}
						// Returns here even when form_errors is not an object, and in that case
						// success is left as it was.
						return result;
					}else{
						jsr.skipValue();
					}
				}
				result.setError(unknownError);
				result.setSuccess(false);
			}else
			if (jsr.peek() == JsonToken.BEGIN_ARRAY) {
				jsr.beginArray();
				if(jsr.hasNext()){
					// The array message is also reduced from HTML to plain text, unlike in login.
					result.setError(Html.fromHtml(jsr.nextString()).toString());
					result.setSuccess(false);
				}else{
					result.setError(unknownError);
					result.setSuccess(false);
				}
			}else{
				result.setError(unknownError);
				result.setSuccess(false);
			}
				
		}catch (MalformedJsonException e) {
			result.setError("ikoid.com is in maintenance,\nwe will be back shortly.");
			result.setSuccess(false);
		} catch (ServiceNotAvailableException e) {
			result.setError("You are offline.");
			result.setSuccess(false);
		}catch (IOException e) {
			result.setError("You are offline.");
			result.setSuccess(false);
		}
		finally{
		    if (jsr != null) {
		    	try {
		    		jsr.close();
		    	} catch (IOException e) {
		    		//handle close exception - nothing to do
		    	}
		    }
		}
		return result;
	}
	
	//Retrieves the game list. Returns the cached game list if failed
	public GameList getGameList(GameList gameList, GameList cachedGameList){
		RESTServerClient rsc = new RESTServerClient(ctx.getString(R.string.SERVER),
				ctx.getString(R.string.ENDPOINT), ctx);
		rsc.setSession(cookie);
		JsonReader jsr = null; 
		try{
			// The request passes fixed view arguments and the stored uid.
			jsr = rsc.gamesGet("commerce_license_my_files", "service", uid);
			gameList = new GameList();
			gameList.parse(jsr);
			// Images are fetched only for a non-empty list, after parsing has finished.
			if(gameList!=null && !gameList.isEmpty()){
				gameList.downloadImages();
			}
			return gameList;
		}catch (MalformedJsonException e) {
    	} catch (IOException e) {
    	} catch (ServiceNotAvailableException e) {
    	}finally{
			    if (jsr != null) {
			    	try {
			    	    jsr.close();
			    	} catch (IOException e) {
			    		//handle close exception
			    	}
			    }
		}
		return cachedGameList;
	}

	
	/**
	 * Registers the device for Google Cloud Messaging (GCM).
	 * @param regid registration ID as returned by GCM service
	 * @return success as boolean and a message on failure
	 */
	public GCMResult registerDevice(String regid){
		JsonReader jsr = null; 
		GCMResult result = new GCMResult();
		RESTServerClient rsc = new RESTServerClient(ctx.getString(R.string.SERVER),
				ctx.getString(R.string.ENDPOINT), ctx);
		RESTServerClient rsc2 = new RESTServerClient(ctx.getString(R.string.SERVER),
				ctx.getString(R.string.ENDPOINT), ctx);
		rsc.setSession(cookie);
		rsc2.setSession(cookie);

		// The token step matches the one in logout, and the token is set only if the first key is
		// token.
		try{
			jsr = rsc.retrieveToken();
    		if (jsr.peek() == JsonToken.BEGIN_OBJECT) {
				jsr.beginObject();
				String name = jsr.nextName();		
				if(name.equals("token")){
					String token = jsr.nextString();					
					rsc2.setToken(token);
				}
			}
    		jsr.close();
			jsr = rsc2.registerDevice(regid);
			if (jsr.peek() == JsonToken.BEGIN_OBJECT) {
				jsr.beginObject();
				while(jsr.hasNext()){
					String name = jsr.nextName();
					if(name.equals("success")){
						// Only the value 1 counts as success, so any other integer sets false.
						if(jsr.nextInt()==1){
							result.setSuccess(true);
						}else{
							result.setSuccess(false);
						}
					}else if(name.equals("message")){
						result.setMessage(jsr.nextString());
						// Reading stops at message, so keys after it are ignored.
						break;
					}else{
						jsr.skipValue();
					}
				}
			}
		}catch (MalformedJsonException e) {
			result.setMessage("ikoid.com is in maintenance,\nwe will be back shortly.");
		}catch (ServiceNotAvailableException e) {
			result.setMessage("You are offline.");
		} catch (IOException e) {
			result.setMessage("You are offline.");
		} finally{
			    if (jsr != null) {
			    	try {
			    		jsr.close();
			    	} catch (IOException e) {
			    		//handle close exception
			    	}
			    }
		}
		return result;
	}
	
	/**
	 * Mirrors registerDevice, with the same token step and response parsing, but calls the
	 * unregister endpoint.
	 */
	public GCMResult unregisterDevice(String regid){
		JsonReader jsr = null; 
		GCMResult result = new GCMResult();
		RESTServerClient rsc = new RESTServerClient(ctx.getString(R.string.SERVER),
				ctx.getString(R.string.ENDPOINT), ctx);
		RESTServerClient rsc2 = new RESTServerClient(ctx.getString(R.string.SERVER),
				ctx.getString(R.string.ENDPOINT), ctx);
		rsc.setSession(cookie);
		rsc2.setSession(cookie);

		try{
			jsr = rsc.retrieveToken();
    		if (jsr.peek() == JsonToken.BEGIN_OBJECT) {
				jsr.beginObject();
				String name = jsr.nextName();		
				if(name.equals("token")){
					String token = jsr.nextString();					
					rsc2.setToken(token);
				}
			}
			jsr.close();
			// Uses the token-bearing client, and only if the token step found a token key first.
			jsr = rsc2.unregisterDevice(regid);
			if (jsr.peek() == JsonToken.BEGIN_OBJECT) {
				jsr.beginObject();
				while(jsr.hasNext()){
					String name = jsr.nextName();
					if(name.equals("success")){
						if(jsr.nextInt()==1){
							result.setSuccess(true);
						}else{
							result.setSuccess(false);
						}
					}else if(name.equals("message")){
						result.setMessage(jsr.nextString());
						break;
					}else{
						jsr.skipValue();
					}
				}
			}
		}catch (MalformedJsonException e) {
			result.setMessage("ikoid.com is in maintenance,\nwe will be back shortly.");
		}catch (ServiceNotAvailableException e) {
			result.setMessage("You are offline.");
		} catch (IOException e) {
			result.setMessage("You are offline.");
		} finally{
			    if (jsr != null) {
			    	try {
			    		jsr.close();
			    	} catch (IOException e) {
			    		//handle close exception
			    	}
			    }
		}
		return result;
	}
	
	public WorkerFragment.LOGIN isLoggedIn(){

		RESTServerClient rsc = new RESTServerClient(ctx.getString(R.string.SERVER),
				ctx.getString(R.string.ENDPOINT), ctx);
		RESTServerClient rsc2 = new RESTServerClient(ctx.getString(R.string.SERVER),
				ctx.getString(R.string.ENDPOINT), ctx);
		rsc.setSession(cookie);
		rsc2.setSession(cookie);
		// Stays OFFLINE when the connect response is not an object or has no user key.
		WorkerFragment.LOGIN loggedIn = WorkerFragment.LOGIN.OFFLINE;
		JsonReader jsr = null; 
		try{
			//retrieve Token
			jsr = rsc.retrieveToken();
    		if (jsr.peek() == JsonToken.BEGIN_OBJECT) {
				jsr.beginObject();
				String name = jsr.nextName();		
				if(name.equals("token")){
					String token = jsr.nextString();					
					rsc2.setToken(token);
				}
			}
			//system connect
			jsr.close();
			jsr = rsc2.systemConnect();			
			if (jsr.peek() == JsonToken.BEGIN_OBJECT) {
				jsr.beginObject();
				while(jsr.hasNext()){
					String name = jsr.nextName();
					if(name.equals("user")){
						jsr.beginObject();
						if(jsr.nextName().equals("uid")){
							// A zero uid means the server no longer has the session, and the loop
							// ends. A nonzero uid keeps the loop reading the remaining keys of the
							// user object.
							if(jsr.nextInt()==0){
								Log.d(TAG,"User should be logged out");
								loggedIn = WorkerFragment.LOGIN.LOGGED_OUT;
								break;
							}else{
								Log.d(TAG,"User is still logged in");
								loggedIn = WorkerFragment.LOGIN.LOGGED_IN;
								Log.d(TAG,"refreshing...");
							}
						}
					}else{
						jsr.skipValue();
					}
				}
			}
		}catch (MalformedJsonException e) {
			loggedIn = WorkerFragment.LOGIN.MAINTENANCE;
		} catch (IOException e) {
			loggedIn = WorkerFragment.LOGIN.OFFLINE;
			//no internet connection or maintenance
		} catch (ServiceNotAvailableException e) {
			loggedIn = WorkerFragment.LOGIN.OFFLINE;
			//no internet connection or maintenance
		} finally{
			    try {
		    		// Every call waits 1.5 seconds before returning, even after a failure, and
		    		// blocks the calling thread for that time.
		    		Thread.sleep(1500);
		    	} catch (InterruptedException i) {
		    		//nothing to do
		    	}
			    if (jsr != null) {
			    	try {
			    		jsr.close();
			    	} catch (IOException e) {
			    		//handle close exception
			    	}
			    }
		}
		return loggedIn;
	}

}
