// Stand-in for the Renren SDK's asynchronous response listener.
package com.renren.mobile.rmsdk.async;

import com.renren.mobile.rmsdk.core.exception.RRException;

public interface ResponseListener<T> {

    void onComplete(T response);

    void onRRException(RRException e);
}
