// Stand-in for Tapjoy's SDK: a purchase or reward request from content (the stand-in makes none).
package com.tapjoy;

public interface TJActionRequest {
}
