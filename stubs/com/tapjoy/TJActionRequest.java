// Stand-in for Tapjoy's SDK: a purchase or reward request from content (the stand-in's reward button makes one).
package com.tapjoy;

public interface TJActionRequest {
}
