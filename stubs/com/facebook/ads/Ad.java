// Stand-in for Facebook Audience Network's Ad (offline: no ad ever fills).
package com.facebook.ads;

public interface Ad {
}
