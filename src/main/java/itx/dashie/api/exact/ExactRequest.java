/*
 * Calls a REST API with a bearer token kept in a datasource's settings, and refreshes that token
 * through a helper page under the datasource's redirectUri once it has expired. requestUrl is the
 * entry point: under a lock shared by all instances it gets a current token from getAccessToken,
 * then sends a JSON GET. requestMe builds one such call and flattens its reply into string maps
 * with result2bsm. main runs a manual test against one fixed datasource.
 */
package itx.dashie.api.exact;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.Datasource;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belnorix.exception.ContainerException;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.util.AppLogger;
import belnorix.util.NumberUtil;
import belnorix.util.RequestUrl;

public class ExactRequest {
	/**
	 * Static lock shared by every instance, so token checks, refreshes and requests run one at a
	 * time across the JVM and two callers cannot refresh the same token at once.
	 */
	protected static Object sync = new Object();
	/**
	 * Only the id is kept; the datasource is read again on each token lookup, so a token saved by
	 * another instance is picked up.
	 */
	protected Integer datasourceId;
	
	/**
	 * Base URL that requestUrl puts in front of every API path, unless settings.ini [urls]
	 * exactOnlineApi names another.
	 */
	protected String endpoint = "https://start.exactonline.nl";
	
	public ExactRequest(Integer datasourceId) throws ContainerException, SQLException, JTBException {
		this.datasourceId = datasourceId;		
	}
	public ExactRequest(Datasource ds) {
		this.datasourceId = ds.getDatasourceId();
	}
	
	/**
	 * Returns the stored access token, or a refreshed one when the stored one has expired. Returns
	 * null when no refresh token is set, when the retry counter is above 5, when the refresh reply
	 * has no access_token, or when the refresh fails before a token is read.
	 */
	protected String getAccessToken() throws ContainerException, SQLException, JTBException {
		Datasource ds = DashieObjectContainer.getInstance().getDatasourceService().readDatasource(datasourceId);
		
		// tokenTime is the epoch-millisecond time of the last refresh; it is unboxed in the expiry
		// check below, so it must be present.
		Long t = ds.getSettingLong("tokenTime");
		
		Integer expiresIn = ds.getSettingInt("expiresIn");
		// With no stored lifetime, a token is treated as valid for 600 seconds.
		if(expiresIn == null) {
			expiresIn = 600;
		}
		
		String accessToken = ds.getSettingValue("accessToken");
		
		// Expiry check: with tokenTime 1,000,000 and expiresIn 600, the token counts as stale once
		// the clock passes 1,600,000 ms.
		if((t + expiresIn * 1000) < System.currentTimeMillis()) {		
			String refreshToken = ds.getSettingValue("refreshToken");
			String clientId = ds.getSettingValue("clientId");
			String clientSecret = ds.getSettingValue("clientSecret");
		
			if(refreshToken == null) {
				AppLogger.error("Unable to get new access_token, no refresh_token set");
				return null;
			}			
			
			// refresh token
			accessToken = null;

			AppLogger.log("refreshing token.. (" + ds.getDatasourceId() + ")");

			// Once the retry counter is above 5, no refresh is tried and null is returned until
			// the counter is reset. A successful refresh resets it by storing 0.
			Integer retryToken = ds.getSettingInt("retryToken");
			if(retryToken != null && retryToken > 5) {
				return null;
			}
			
			
			// The refresh posts the client id, client secret and refresh token as request
			// parameters to refreshtoken.php under redirectUri.
			RequestUrl u = new RequestUrl(ds.getSettingValue("redirectUri")+"/refreshtoken.php");
			u.setRequestParam("client_id", clientId);
			u.setRequestParam("client_secret", clientSecret);
			u.setRequestParam("refresh_token", refreshToken);
			try {
				u.post();
				
				// process data
				ObjectMapper om = new ObjectMapper();
				JsonNode json = om.readTree(u.getResponseData());
						
				// With an access_token in the reply, every token field and a new tokenTime are
				// stored and the datasource is saved. Without one, accessToken stays null and the
				// caller gets null.
				if(json.has("access_token")) {
					accessToken = json.get("access_token").asText();
					refreshToken = json.get("refresh_token").asText();
					String tokenType = json.get("token_type").asText();
					expiresIn = NumberUtil.tryParseInt(json.get("expires_in").asText());
										
					ds.setSetting("accessToken", accessToken);					
					ds.setSetting("refreshToken", refreshToken);					
					ds.setSetting("tokenType", tokenType);					
					ds.setSetting("refreshToken", refreshToken);					
					ds.setSetting("expiresIn", expiresIn);					
					ds.setSetting("tokenTime", System.currentTimeMillis());				
					ds.setSetting("retryToken", 0);
					
					
					// save
					DashieObjectContainer.getInstance().getDatasourceService().save(ds);
				}								
			}
			catch(Exception ex) {
				// Failures in the post, the parse or the save are logged and swallowed. The method
				// then returns whatever accessToken held when the failure happened.
				AppLogger.error("Error refreshing auth-token");
				ex.printStackTrace();
			}	
			
			try {
				// Runs after every refresh attempt, whether it succeeded or failed.
				DashieObjectContainer.getInstance().getDatasourceService().incRetryToken(ds.getDatasourceId());
			}
			catch(ContainerException ex) {
				ex.printStackTrace();
			}
			
			
		}		
		
		return accessToken;
	}
	
	/**
	 * Sends an authenticated GET to endpoint + apiPath and returns the raw response body. Throws
	 * InvalidStateException when getAccessToken yields null.
	 */
	public String requestUrl(String apiPath) throws IOException, URISyntaxException, ContainerException, SQLException, JTBException {
		synchronized(sync) {
			String url = DashieObjectContainer.getInstance().getAppConfig().getServerUrl("exactOnlineApi", endpoint) + apiPath;			
			String accessToken = getAccessToken();
			
			if(accessToken == null) {
				throw new InvalidStateException("No valid access token available");
			}
			
			RequestUrl u = new RequestUrl(url);
			u.setRequestHeader("Content-Type", "application/json");
			u.setRequestHeader("Accept", "application/json");
			u.setRequestHeader("Authorization", "Bearer " + getAccessToken());
			
			u.get();
			
			return u.getResponseData();
		}					
	}


	
	/**
	 * Fetches the current user's profile fields and returns the first flattened result, or null
	 * when the reply holds no results.
	 */
	public BaseStringMap requestMe() throws IOException, URISyntaxException, ContainerException, SQLException, JTBException {
		String p = "/api/v1/current/Me?$select=UserID,AccountingDivision,CurrentDivision,CustomerCode,DivisionCustomer,DivisionCustomerCode,DivisionCustomerName,DivisionCustomerSiretNumber,DivisionCustomerVatNumber,DossierDivision,Email,EmployeeID,FirstName,FullName,Gender,Initials,IsClientUser,IsEmployeeSelfServiceUser,IsMyFirmLiteUser,IsMyFirmPortalUser,IsOEIMigrationMandatory,IsStarterUser,Language,LanguageCode,LastName,Legislation,MiddleName,Mobile,Nationality,PackageCode,Phone,PhoneExtension,PictureUrl,ServerTime,ServerUtcOffset,ThumbnailPicture,ThumbnailPictureFormat,Title,UserName";
		String d = requestUrl(p);
		
		List<BaseStringMap> bsm = result2bsm(d);
		
		if(bsm.size() > 0) {
			return bsm.get(0);
		}
		
		return null;
	}
	
	
	/**
	 * Flattens a reply shaped {"d":{"results":[...]}} into one map per result element, in order; a
	 * reply of any other shape gives an empty list.
	 */
	public List<BaseStringMap> result2bsm(String data) throws JsonMappingException, JsonProcessingException {
		List<BaseStringMap> list = new ArrayList<>();
		// results
		ObjectMapper om = new ObjectMapper();
		JsonNode n = om.readTree(data);		
		if(n.has("d") && n.get("d").has("results")) {
			JsonNode jsonResults = n.get("d").get("results");
			
			for(int x=0;x<jsonResults.size();x++) {
				JsonNode jsonResult = jsonResults.get(x);
				
				Iterator<String> it = jsonResult.fieldNames();
				
				BaseStringMap m = new BaseStringMap();
				while(it.hasNext()) {
					String name = it.next();
					
					if("__metadata".equals(name)) {
						continue;
					}
					
					// Nested objects are logged and left out. Other values go through Jackson's
					// asText, so a JSON null is stored as the string "null" and an array as an
					// empty string.
					if(jsonResult.get(name).isObject()) {
						// skip nested objects
						AppLogger.log("Skipping object: " + name);						
					}
					else {
						String val = jsonResult.get(name).asText();
						m.setProperty(name, val);
					}
				}
				
				list.add(m);
			}						
			return list;
		}
		
		return list;
	}
	
	
	/**
	 * requestMe returns null on an empty reply, and the getProperty calls would then throw; main
	 * catches that exception and prints it.
	 */
	public static void test() throws Exception {
		// datasourceId 10 needs to be a valid exact datasource setup & authorized
		ExactRequest r = new ExactRequest(10);
		
		
		BaseStringMap data = r.requestMe();
		System.out.println("Data: " + data.getProperty("DivisionCustomerName") + " - " + data.getProperty("AccountingDivision"));		
	}
	
	public static void main(String[] args) {
		try {
			test();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
