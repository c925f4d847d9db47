/*
 * Finds, checks and creates the "rid" session id for servlet requests, looking in a cookie, a
 * request parameter or a request attribute, and making a new id with IDHelper.uuid when none is
 * valid. Instance methods use the request and response given to the constructor, while the static
 * variants take the request as an argument. A separate check cookie records that the client keeps
 * cookies, and this decides whether writeSid stores a new id in a cookie or returns it for URLs.
 */
package com.ralvira.session.common.helper;

import com.ralvira.commons.utils.RequestUtils;
import com.ralvira.commons.utils.StringUtils;
import com.ralvira.session.common.Session;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcreate.e3.commons.id.util.IDHelper;

public class SessionHelper{

	private HttpServletRequest request;
	
	private HttpServletResponse response;
	
	/**
	 * Once checkCookie or getSid sets this to true, it stays true for the life of this helper.
	 */
	private boolean checkCookie = false;

	public SessionHelper(){
		
	}
	public SessionHelper(ServletRequest request,ServletResponse response){
		this.request=(HttpServletRequest)request;
		this.response=(HttpServletResponse)response;
	}
	

	public boolean checkCookie(){
		Cookie cookie=RequestUtils.getCookie(request, Session.CHECK_COOKIE_NAME);
		if(cookie != null) {
			checkCookie = true;
		}
		return checkCookie;
	}
	
	
	public void writeCheckCookie(String rid,String key,int days) {
		Cookie cookie=RequestUtils.getCookie(request, Session.CHECK_COOKIE_NAME);
		String reqRid=request.getParameter("rid");
		// Writes the check cookie only when the client sent neither that cookie nor a rid
		// parameter, so URL-based clients are not asked again.
		if(cookie==null && StringUtils.isEmpty(reqRid)){
			RequestUtils.setCookie(response, Session.CHECK_COOKIE_NAME, "1", "/");
		}
	}
	
	
	/**
	 * Returns "" when the cookie already holds a valid rid. Otherwise it either stores a new id in
	 * the rid cookie and returns "", or returns a "rid=..." fragment to append to URLs.
	 */
	public String writeSid(String sid,String rid,int age){
		String result="";
		
		String ridFromCookie=getSidFromCookie();
		if(!isValidateSid(ridFromCookie)){
			String ridFromRequest=getSidFromRequest();
			
			// checkCookie() can also be true from an earlier getSid call that found a valid
			// cookie.
			if(checkCookie() && StringUtils.isEmpty(ridFromRequest)){
				//cookie 可用并且url中为空，将sid写入cookie,并且不返回给前端
				// 设置cookie标示
				String ruid=makeSid();
				RequestUtils.setCookie(response, "rid", ruid, "/");
				result = "";
			} else if(isValidateSid(ridFromRequest)){
				//url中有值并且有效，则返回url中的
				result="rid="+ridFromRequest;
			} else {
				//url中没有值，则生成个sid,再走url写
				String ruid=makeSid();
				result="rid="+ruid;
			}
		}
		
		return result;
	}

	
	/**
	 * get the rid from cookie
	 * @return String 
	 */
	public String getSidFromCookie(){
		String rid="";

		Cookie cookie=RequestUtils.getCookie(request, "rid");

		if(cookie!=null){
			rid=cookie.getValue();
			if(!isValidateSid(rid)){
				rid="";
			}
		}

		return rid;
	}
	
	/**
	 * get sid from request Parameter
	 * @return String
	 */
	public String getSidFromRequest(){
		String rid="";

		rid=request.getParameter("rid");
		// A missing parameter gives null, which fails validation and becomes "".
		if(!isValidateSid(rid)){
			rid="";
		}

		return rid;
	}
	
	/**
	 * The cookie wins over the parameter. For example, with no cookie and a 5-character rid
	 * parameter, both fail validation and a new id is made.
	 */
	public String getSid(){
		String sid=getSidFromCookie();
		if(StringUtils.isEmpty(sid)){
			sid=getSidFromRequest();
		}else{
			checkCookie=true;
		}
		if(!isValidateSid(sid)){
			sid = makeSid();
		}
		return sid;
	}
	
	/**
	 * check the rid is validate
	 * @param rid
	 * @return true if rid is not empty and its length is 19 or 32
	 */
	public static boolean isValidateSid(String rid) {
		// A valid id must be either 19 characters long or Session.SID_LENGTH characters long.
		return !StringUtils.isEmpty(rid) && ( rid.length()==19 || rid.length()==Session.SID_LENGTH);
	}

	
	public static String makeSid(){
		
		return IDHelper.uuid();
	}
	
	
	public void removeCookie(String name){
		Cookie cookie=new Cookie(name,null);
		// Max age zero tells the browser to delete the cookie, and the path "/" matches the path
		// the cookies are set with.
		cookie.setMaxAge(0);
		cookie.setPath("/");	
		response.addCookie(cookie);
	}

	
	public static String getSidFromCookie(HttpServletRequest request){
		String rid="";
		Cookie cookie=RequestUtils.getCookie(request, "rid");
		if(cookie!=null){
			rid=cookie.getValue();
			if(!isValidateSid(rid)){
				rid="";
			}
		}

		return rid;
	}
	
	/**
	 * get sid from request Parameter
	 * @return String
	 */
	public static String getSidFromRequest(HttpServletRequest request){
		String rid="";
		rid=request.getParameter("rid");
		if(!isValidateSid(rid)){
			rid="";
		}
		return rid;
	}
	
	
	/**
	 * Checks the request attribute, then the cookie, then the parameter. The filters set that
	 * attribute, so later calls in the same request agree even when the id had to be generated
	 * here.
	 */
	public static String getSid(HttpServletRequest request){
		String sid="";
		Object requestSid = request.getAttribute("rid");
		if(requestSid != null) {
			sid =(String)requestSid;
		}
		
		if(!isValidateSid(sid)){
			sid=getSidFromCookie(request);
		}
		if(!isValidateSid(sid)){
			sid=getSidFromRequest(request);
		}
		if(!isValidateSid(sid)){
			sid=makeSid();
		}
		return sid;
	}
}
