// Stand-in for the Impact security manager behind Trigger: a user passes only
// when etc/users.props holds user=password.
package com.velvedex.response.trigger;

import com.velvedex.response.dblayer.ConfigRepository;

public class Trigger {
    public static void authUserBySM(String user, String password) throws Exception {
        String known = ConfigRepository.getProperty("users.props", user, null);
        if (known == null || !known.equals(password))
            throw new Exception("Authentication failed for " + user);
    }
}
