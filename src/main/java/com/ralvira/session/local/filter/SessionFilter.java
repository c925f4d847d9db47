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
public class SessionFilter extends UrlRewriteFilter{

	/**
	 * default do rewrite and add rid
	 */
	@Override
	protected String doReplace(String content, ServletRequest request,ServletResponse response){
		
		HttpServletRequest req=(HttpServletRequest)request;
		String result="";
		
		FilterConfig cfg=super.getFilterConfig();
		
		Enumeration tmpEnum=cfg.getInitParameterNames();

		String sid=SessionHelper.getSid(req);
		try{
			if(!StringUtils.isEmpty(sid)) {
				LocalSessionManager localSessionManager=(LocalSessionManager)ServiceLocator.getService("localSessionManager");
				//assert request 'sid' attribute=request parameter 'rid'
				req.setAttribute("rid", sid);
				localSessionManager.synchronizeSession(sid);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
			
		try{
			while(tmpEnum.hasMoreElements()){
				String element=(String)tmpEnum.nextElement();
				
				if("rid".equals(element)){
					//rid and sid only write to session
					if(!StringUtils.isEmpty(sid)) {
					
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
				
				String value=cfg.getInitParameter(element);
				
				if(StringUtils.isEmpty(value)){
					value=req.getParameter(element.trim());
					if(!StringUtils.isNumber(value) && ("mid".equals(element) || "fid".equals(element))){
						value=(String)req.getAttribute(element.trim());
					}
					if(!StringUtils.isEmpty(value)){
						value=URLEncoder.encode(value, "UTF-8");
					}
				}
				if(!StringUtils.isEmpty(value)){
					if(!StringUtils.isEmpty(result)){
						result=result+"&amp;"+element+"="+value;
					}else{
						result=result+element+"="+value;
					}
				}
			}
			
			if(StringUtils.isEmpty(result)){
				return content;
			}else{
				String contentResult=OroRegex.parseWapContent(content,result);
				return contentResult;
			}
			
		}catch(Exception e){
			return content;
		}
	}

}
