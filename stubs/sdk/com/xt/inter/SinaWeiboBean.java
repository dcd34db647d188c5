// Stand-in for the com.xt.inter bean handed to the Sina Weibo sign-in page.
package com.xt.inter;

import java.io.Serializable;

public class SinaWeiboBean implements Serializable {

    private static final long serialVersionUID = 1L;
}
