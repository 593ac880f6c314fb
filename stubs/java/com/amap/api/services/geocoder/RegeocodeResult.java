// Stand-in for the AMap search SDK's RegeocodeResult, written from its callers (KndFunc), which
// only name it as a listener parameter.
package com.amap.api.services.geocoder;

public class RegeocodeResult {
}
