// Stand-in for the Baidu Map SDK's GeoCodeResult (the app never geocodes, it only takes the type).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
