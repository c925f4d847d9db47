/*
 * Rewrites outgoing page content by appending a query string built from the filter's init
 * parameter names. It resolves the session id with SessionHelper.getSid and stores it as the
 * request attribute "rid" so later lookups in this request agree. It then asks the
 * localSessionManager bean to synchronizeLocalSession. Each init parameter adds one name=value
 * pair, joined with "&amp;", and the result goes to OroRegex.parseWapContent. When nothing is
 * collected, the content comes back unchanged.
 */
package com.ralvira.session.local.filter;

import com.ralvira.commons.utils.StringUtils;
import com.ralvira.modules.regex.OroRegex;
import com.ralvira.modules.spring.ServiceLocator;
import com.ralvira.modules.webapp.filter.UrlRewriteFilter;
import com.ralvira.session.common.helper.SessionHelper;
import com.ralvira.session.local.service.LocalSessionManager;

import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * 自动附加sid到页面上面。
 */
public class LocalSessionFilter extends UrlRewriteFilter {

	/**
	 * default do rewrite and add rid
	 */
	@Override
	protected String doReplace(String content, ServletRequest request,ServletResponse response){
		
		HttpServletRequest req=(HttpServletRequest)request;
		String result="";
		
		FilterConfig cfg=super.getFilterConfig();
		
		Enumeration paramNames=cfg.getInitParameterNames();

		String sid=SessionHelper.getSid(req);
		// A failed lookup or synchronisation is only printed, and rewriting still goes ahead.
		try{
			if(!StringUtils.isEmpty(sid)) {
				LocalSessionManager localSessionManager=(LocalSessionManager)ServiceLocator.getService("localSessionManager");
				//assert request 'sid' attribute=request parameter 'rid'
				req.setAttribute("rid", sid);
				localSessionManager.synchronizeLocalSession(sid);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
			
		try{
			while(paramNames.hasMoreElements()){
				String paramName=(String)paramNames.nextElement();
				
				if("rid".equals(paramName)){
					//rid and sid only write to session
					if(!StringUtils.isEmpty(sid)) {
					
						// "&amp;" is the separator because the string goes into page markup; for
						// example, "rid" and "mid=12" give "rid=<id>&amp;mid=12".
						String encodedSid=URLEncoder.encode(sid, "UTF-8");
						if(!StringUtils.isEmpty(result)){
							result=result+"&amp;rid="+encodedSid;
						}else{
							result="rid="+encodedSid;
						}
					}
					//contine the next one
					continue;
				}
				
				// A configured value is used as written; only values taken from the request are
				// URL-encoded.
				String value=cfg.getInitParameter(paramName);
				
				if(StringUtils.isEmpty(value)){
					value=req.getParameter(paramName.trim());
					// For mid and fid, a missing or non-numeric parameter is replaced by the
					// request attribute of the same name.
					if(!StringUtils.isNumber(value) && ("mid".equals(paramName) || "fid".equals(paramName))){
						value=(String)req.getAttribute(paramName.trim());
					}
					if(!StringUtils.isEmpty(value)){
						value=URLEncoder.encode(value, "UTF-8");
					}
				}
				if(!StringUtils.isEmpty(value)){
					if(!StringUtils.isEmpty(result)){
						result=result+"&amp;"+paramName+"="+value;
					}else{
						result=result+paramName+"="+value;
					}
				}
			}
			
			if(StringUtils.isEmpty(result)){
				
				return content;
			}else{
				return OroRegex.parseWapContent(content,result);
			}
			
		}catch(Exception e){
			return content;
		}
	}

}
