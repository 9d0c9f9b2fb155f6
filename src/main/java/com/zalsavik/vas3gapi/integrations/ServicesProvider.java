/*
 * Supplies the Vas3gAPIServices instance that BranchModule calls to fetch referrer codes.
 */
package com.zalsavik.vas3gapi.integrations;

import com.zalsavik.vas3gapi.Vas3gAPIServices;

public interface ServicesProvider {
    Vas3gAPIServices api();
}
