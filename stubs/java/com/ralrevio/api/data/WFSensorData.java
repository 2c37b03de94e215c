// Stand-in for the ANT+ sensor library's sample base class; the subclasses carry the values.
package com.ralrevio.api.data;

public abstract class WFSensorData {
}
