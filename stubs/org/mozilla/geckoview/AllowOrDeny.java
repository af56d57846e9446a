/* Stand-in for GeckoView (a browser engine that can't be had here). */
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
