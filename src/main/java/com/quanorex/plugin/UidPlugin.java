/*
 * Authenticates a user against an EIAC server using a token passed to the constructor or to
 * setToken. getAuthorization calls fetchAuthResponse, which reloads the server URL and application
 * keyword from a classpath properties file, sends an HTTP GET carrying the token and keyword, and
 * decodes the reply as GBK. Local failures become a reply in the same tag form with authnum 0, so
 * getAuthorization parses every outcome through extractTag in one way. Results stay in instance
 * fields read by the getters, which therefore reflect only the most recent getAuthorization call.
 */
package com.quanorex.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * 统一用户认证插件类
 */
public class UidPlugin {
	
	private String			value;

    private String userName ="";
    private String corpName = "";
    private String deptName = "";
    private String role = "";
    private String extra;// 扩展属性
    private String error = "";
    
    /**
     * Overwritten by loadConfig from the EIACServer property before each request.
     */
    private String serverUrl = "";// EIAC服务器地址
    
    private String appKeyword = "";// 应用标记
    
    private String token = "";// 验证token(AppToken)
    
    
    /**
     * 获取用户所属机构名称
     * @return 用户所属的机构名称
     */
    public String getCorpName(){
    	return corpName;
    }
    
    /**
     * 获取用户所属部门名称
     * @return 用户所属的部门名称
     */
    public String getDeptName(){
    	return deptName;
    }
    
    /**
     * 获取用户角色
     * @return 用户的应用角色名称,可为空
     */
    public String getRole(){
    	return role;
    }
    
    /**
     * 获取用户帐号名
     * @return 用户名或用户帐号名
     */
    public String getUserName(){
    	return userName;
    }
    
    /**
     * 获取认证错误信息
     * @return 认证返回的出错信息
     */
    public String getError(){
    	return error;
    }

	/**
	 * 设置EIAC验证token
	 * @param token 验证token
	 */
	public void setToken(String token){
    	this.token = token;
    }
	
    /**
     * UidPlugin类的构造函数
     */
    public UidPlugin(){

    }
    
    /**
     * UidPlugin类的构造函数
     * @param token EIAC的验证TOKEN
     */
    public UidPlugin(String token){
    	setToken(token);
    }

    /**
     * 获取认证信息
     * @return 返回类型：<br>
     * 1 验证有效,信息可用<br>
     * 0 验证出错(找不到配置文件等错误)
     */
    public int getAuthorization(){
    	// Always a non-null string: either the server reply or a locally built authnum 0 reply.
    	String response = fetchAuthResponse();
    	System.out.println(response);
     
    	// A server reply without a numeric authnum, such as an error page, counts as a failed
    	// connection and returns 0.
    	int authType;
    	try {
    		// A missing authnum tag makes extractTag return "", which parseInt also rejects, so
    		// that case reaches the catch too.
    		authType = Integer.parseInt(extractTag(response, "authnum"));
    	} catch (NumberFormatException e) {
    		response = "<authnum>0</authnum>"+ "<error>与EIAC服务器连接有误,请联系相关人员</error>";
    		authType = 0;
    	}

    	// Read for every outcome; it is "" when the reply has no error tag.
    	error = extractTag(response, "error");
    	
    	// Only authnum 1 fills the user fields; any other value leaves them empty.
    	userName = corpName = deptName = role = "";
    	switch(authType){
	    	case 1:{// 验证成功
	        	String serialnum = extractTag(response, "serialnum");
	        	userName = extractTag(response, "username");
	        	corpName = extractTag(response, "corpname");
	        	deptName = extractTag(response, "deptname");
	        	role = extractTag(response, "role");
	        	String timelimit = extractTag(response, "timelimit");
	        	break;
	        }
    	}
    	
    	return authType;
    }
    
    /**
     * 装载配置文件,从UidPlugin.properties文件中读取相关配置
     * @return 成功装载返回true,失败装载返回false
     */
    private boolean loadConfig(){
    	InputStream propStream = null;
    	try{
	    	// A missing resource makes prop.load fail, so the catch returns false and
	    	// fetchAuthResponse reports a configuration read error.
	    	propStream = this.getClass().getClassLoader().getResourceAsStream("com/quanorex/plugin/UidPlugin.properties");
	    	Properties prop = new Properties();
	    	prop.load(propStream);
	    	serverUrl = prop.getProperty("EIACServer");
	    	// The "" default lets fetchAuthResponse report an invalid application configuration
	    	// when the key is absent.
	    	appKeyword = prop.getProperty("AppKeyword", "");
    	}catch (Exception e){
    		e.printStackTrace();
    		return false;
    	}finally{
    		try{
    			propStream.close();
    		}catch(Exception e){
    			
    		}
    	}
    	return true;
    }

    /**
     * 解析XML返回的数据结构,提取需要的信息
     */
    private static String extractTag(String xml, String tagName) {
        String tagS = "<" + tagName + ">", tagE = "</" + tagName + ">";
        // Only the first opening and first closing tag are used. For "<authnum>1</authnum>", iS is
        // 0, the tag length is 9 and iE is 10, so substring(9, 10) gives "1".
        int iS = xml.indexOf(tagS), iE = xml.indexOf(tagE);
        if (iS != -1 && iE != -1) {
            return xml.substring(iS + tagS.length(), iE);
        }
        return "";
    }
    
    /**
     * 发送EIAC验证数据
     * @return 返回验证结果
     */
    private String fetchAuthResponse() {
        String response=null;
    	// The configuration is loaded before the token check, so a configuration failure is
    	// reported ahead of a missing token.
    	if (loadConfig()) {
    		try {
    			if (token.equals("")) return "<authnum>0</authnum>"+ "<error>未传递Token</error>";
    			if (appKeyword.equals("")) return "<authnum>0</authnum>"+ "<error>应用配置无效</error>";
    			
    			// The token is percent-encoded as GBK bytes; appKeyword is appended as it stands.
    			URL url = new URL(serverUrl + "?EIACSSOToken=" + URLEncoder.encode(token, "gbk")+"&AppKeyword="+appKeyword);

    			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    			conn.setRequestProperty("User-Agent", "MSIE");
    			// An HTTP error status makes getInputStream throw IOException, which becomes the
    			// connection-error reply below.
    			InputStream instr = conn.getInputStream();

    			byte buffer[] = new byte[1024];
    			int c;

    			// The whole reply is decoded at once, so no GBK character is split between reads.
    			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    			while ((c = instr.read(buffer, 0, buffer.length)) > 0) {
    				bytes.write(buffer, 0, c);
    			}
    			response = new String(bytes.toByteArray(), "gbk");
                       
    			instr.close();

    			conn.disconnect();
    		} catch (IOException e) {
    			e.printStackTrace();
    			return "<authnum>0</authnum>"+ "<error>与EIAC服务器连接有误,请联系相关人员</error>";
    		}
    	} else {
    		return "<authnum>0</authnum>"+ "<error>配置文件读取错误</error>";
    	}
        return response;
    }

}
