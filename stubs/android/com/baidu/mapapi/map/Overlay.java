// Stand-in for the Baidu map SDK's Overlay: something BaiduMap holds and MapView draws.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
