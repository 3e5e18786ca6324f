/*
 * Resolves the current user's code, name, client IP and OS. For code and name, the per-thread
 * values take precedence when set. Otherwise the code is the Sa-Token login id, and the name is
 * looked up by that code through the organize service. IP and OS are read from the servlet request
 * bound to the current thread and are null when there is none.
 */
package com.cloud.sa.flow.commom.common.system;

import cn.dev33.satoken.stp.StpUtil;
import com.cloud.sa.flow.commom.common.utils.StSpringUtils;
import com.cloud.sa.flow.commom.domain.virentity.StUser;
import com.cloud.sa.flow.commom.service.StOrganizeService;
import jakarta.servlet.http.HttpServletRequest;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前用户：线程变量优先，否则取 Sa-Token 的登录用户（登录由宿主程序完成）
 */
public class StUserInfo {

    /**
     * Public and never cleared by this class; both thread locals keep their values until someone
     * overwrites or removes them.
     */
    public static ThreadLocal<String> threadLocalValueUserCode = new ThreadLocal<>();

    public static ThreadLocal<String> threadLocalValueUserName = new ThreadLocal<>();

    public static String getUserCode() {
        if (threadLocalValueUserCode.get() != null) {
            return threadLocalValueUserCode.get();
        }
        // Sa-Token throws its not-logged-in exception here when no user is logged in.
        return StpUtil.getLoginIdAsString();
    }

    public static String getUserName() {
        if (threadLocalValueUserName.get() != null) {
            return threadLocalValueUserName.get();
        }
        // Uses the static bean accessor because this class is not a Spring bean. It returns null
        // when no user matches the code.
        StUser user = StSpringUtils.getBean(StOrganizeService.class).GetUserByCode(getUserCode());
        return user == null ? null : user.getUserName();
    }

    public static String getUserIp() {
        HttpServletRequest request = getRequest();
        if (request == null) {
            return null;
        }
        String ip = request.getHeader("X-Forwarded-For");
        return ip == null ? request.getRemoteAddr() : ip.split(",")[0].trim();
    }

    public static String getUserOs() {
        HttpServletRequest request = getRequest();
        if (request == null || request.getHeader("User-Agent") == null) {
            return null;
        }
        String agent = request.getHeader("User-Agent").toLowerCase();
        // The first match wins, so order matters. An iPad agent that also says "Mac OS X" reports
        // ipad, and an Android agent, which also contains "linux", reports android.
        for (String os : new String[]{"android", "iphone", "ipad", "windows", "mac os", "linux"}) {
            if (agent.contains(os)) {
                return os;
            }
        }
        return "other";
    }

    private static HttpServletRequest getRequest() {
        // Spring's holder is written out in full because this package has its own class named
        // RequestContextHolder.
        ServletRequestAttributes attributes = (ServletRequestAttributes) org.springframework.web.context.request.RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : attributes.getRequest();
    }
}
