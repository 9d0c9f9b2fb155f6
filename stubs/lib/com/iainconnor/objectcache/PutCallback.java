// Stand-in for the object cache library's PutCallback (not served): the outcome of
// CacheManager.putAsync.
package com.iainconnor.objectcache;

public interface PutCallback {

    void onSuccess();

    void onFailure(Exception e);
}
