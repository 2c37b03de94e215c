/*
 * Holds one sensor category's display data as a map from DataType to DataValue. Callers register
 * the slots they support with addDataValue and then feed them. A slot carries either a number, set
 * through setValue, or a text reading, set through setReading, which also marks the number as NaN.
 * DataValue.getReading turns the number into display text according to the slot's units and, for
 * distance units, the user's English or metric setting. It falls back to the stored text when the
 * number is NaN. The accessors on this class skip a type that was never added instead of failing.
 */
package com.velvadex.android.sensor;

import android.content.Context;

import com.velvadex.android.R;
import com.velvadex.android.common.Utils;
import com.velvadex.android.storage.UserInfo;

import java.util.HashMap;
import java.util.Locale;

/**
 * general data object used to hold sensor specific data used for updating workout screen fields
 * to be extended by specific implementations
 */
public class HwSensorData {
	
	// enum for types of available data info
	public enum DataType {
		INSTANT,
		AVERAGE,
		MIN,
		MAX,
		COUNT,
		LAST_DISTANCE
	}

	// units of a data value
	public enum UnitsValue {
		NONE,
		DISTANCE,
		DISTANCE_PER_HOUR,
		MIN_PER_DISTANCE,
		REVOLUTIONS_PER_MIN,
		BEATS_PER_MIN,
		STEPS,
		WATTS
	}
	
	// data container with a collection of content
	private HashMap<DataType, DataValue> data;
	
	
	public HwSensorData() {
		data = new HashMap<DataType, DataValue>();
	}
	
	
	protected HwSensorData(HashMap<DataType, DataValue> data) {
		// The map is kept by reference, not copied, so later puts by the caller or by addDataValue
		// are seen by both.
		this.data = data;
	}
	
	public void addDataValue(DataType type, DataValue dataValue) {
		// Only one DataValue is kept per DataType; adding a second one for the same type replaces
		// the first.
		data.put(type, dataValue);
	}
	
	
	protected DataValue getData(DataType type) {
		return data.get(type);
	}
	
	
	public void setReading(DataType type, String value) {
		DataValue dv = data.get(type);
		
		// An unregistered type is skipped silently, so callers can push readings for types this
		// object never added.
		if (dv != null) {
			dv.setReading(value);
		}
	}
	
	
	protected String getReading(DataType type) {
		// Stays null when the type is not registered; a registered slot can also yield null from
		// its own getReading.
		String retVal = null;
		DataValue dv = data.get(type);
		
		if (dv != null) {
			retVal = dv.getReading();
		}
		
		return retVal;
	}
	
	
	public void setAllReadings(String value) {
		// Every registered slot gets the same text and has its number set to NaN, so each
		// getReading returns this text afterwards.
		for (DataValue dv : data.values()) {
			 dv.setReading(value);
		}
		
	}
	
	
	protected void setValue(DataType type, float value) {
		DataValue dv = data.get(type);
		
		if (dv != null) {
			dv.setValue(value);
		}
	}
	
	
	protected float getValue(DataType type) {
		// -1 is the result only for an unregistered type; a registered slot can still return NaN
		// after setReading, or 0 if nothing was ever set.
		float retVal = -1;
		DataValue dv = data.get(type);
		
		if (dv != null) {
			retVal = dv.getValue();
		}
		
		return retVal;
	}
	
	
	/**
	 * Non-static inner class, so each DataValue must be created through an enclosing HwSensorData
	 * instance; titleId and measurementTypeId are string resource ids resolved with a Context.
	 */
	public class DataValue {
		private float value;
		private String reading;
		private int measurementTypeId;
		private int titleId;
		private UnitsValue units;
        
		
		public DataValue(int titleId, int measurementTypeId, UnitsValue units) {
			this.titleId = titleId;
			this.measurementTypeId = measurementTypeId;
			this.units = units;
		}
		
		
		/**
		 * value still starts at 0, not NaN, so for the numeric units getReading formats that 0
		 * instead of showing this text until setReading is called.
		 */
		protected DataValue(int titleId, int measurementTypeId, UnitsValue units, String reading) {
			this.titleId = titleId;
			this.measurementTypeId = measurementTypeId;
			this.units = units;
			this.reading = reading;
		}
		
		
		// get the category measurement name (bpm/cadence etc.)
		public int getMeasurementTypeId() {
			return measurementTypeId;
		}
		
		
		// get the category measurement name (bpm/cadence etc.)
		public String getMeasurementType(Context context) {
			return context.getString(measurementTypeId);
		}
		
		
		// get the data value for display
		public String getReading() {
			String retVal = null;
			
			// NaN is the marker setReading leaves, meaning the stored text is shown instead of a
			// number.
			if(!Float.isNaN(value)) {
				switch (units) {
					case BEATS_PER_MIN:
					case REVOLUTIONS_PER_MIN:
					case STEPS:
					case WATTS:
						// The cast truncates toward zero, e.g. 72.9 beats per minute shows as
						// "72".
						retVal = String.valueOf( (int) value);
						break;
					case DISTANCE:
						if(UserInfo.isEnglishUnits()) {
					        // "%4.2f" gives two decimals in at least four characters, and
					        // Locale.ENGLISH keeps the decimal mark a dot whatever the device
					        // locale.
					        retVal = String.format(Locale.ENGLISH, "%4.2f", Utils.metersToMiles(value));
						} else {
							retVal = String.format(Locale.ENGLISH, "%4.2f", Utils.metersToKM(value));				
						}
						break;
					case DISTANCE_PER_HOUR:
						if(UserInfo.isEnglishUnits()) {
					        retVal = String.format(Locale.ENGLISH, "%4.2f", Utils.metersToMiles(value));
						} else {
							retVal = String.format(Locale.ENGLISH, "%4.2f", Utils.metersToKM(value));				
						}
						break;
					case MIN_PER_DISTANCE:
						if(UserInfo.isEnglishUnits()) {
							retVal = Utils.mins2mmss(Utils.milesToMeters(value));
						} else {
					        retVal = Utils.mins2mmss(Utils.kmToMeters(value));

						}
						break;
					default:
						// Only NONE lands here, so a unitless slot always shows its text reading.
						retVal = reading;
						break;
				}
			} else {
				retVal = reading;
			}
			
			
			return retVal;
		}
		
		
		
		// get the title text
		public String getTitle(Context context) {
			return context.getString(titleId);
		}
		
		
		// get the title string resource id
		public int getTitleId() {
			return titleId;
		}
		
		
		
		
		// get the units (m/mi etc.) string resource id based on settings
		public int getUnitsResId() {
			// NONE keeps the empty-string resource; the distance units read the English-units
			// setting on each call, so a settings change shows on the next call.
			int retVal = R.string.emptyString;
			
			switch (units) {
                case NONE: {
                    retVal = R.string.emptyString;
                    break;
                }
				case BEATS_PER_MIN: {
					retVal = R.string.beatsPerMinute;
					break;
				}
				case REVOLUTIONS_PER_MIN: {
					retVal = R.string.revolutionsPerMinute;
					break;
				}
				case STEPS: {
					retVal = R.string.steps;
					break;
				}
				case WATTS: {
					retVal = R.string.watts;
					break;
				}
				case DISTANCE: {
					if(UserInfo.isEnglishUnits()) {
						retVal = R.string.mile;
					} else {
						retVal = R.string.km;		
					}
					break;
				}
				case DISTANCE_PER_HOUR: {
					if(UserInfo.isEnglishUnits()) {
						retVal = R.string.workoutMph;
					} else {
						retVal = R.string.workoutKph;
					}
					break;
				}
				case MIN_PER_DISTANCE: {
					if(UserInfo.isEnglishUnits()) {
						retVal = R.string.workoutPaceMi;
					} else {
				        retVal = R.string.workoutPaceKm;
					}
					break;
				}

			}		
			return retVal;
		}
		
		
		// get the units (m/mi etc.) string value based on settings
		public String getUnits(Context context) {
			return context.getString(getUnitsResId());
		}
		
		
		// set the display text and clear the numeric value
		protected void setReading(String reading) {
			this.reading = reading;
			// Marks the number as absent so getReading returns this text; a later setValue
			// replaces the NaN and the number is shown again.
			value = Float.NaN;
		}
		
		
		
		public float getValue() {
			return value;
		}
		
		
		
		protected void setValue(float value) {
			// The text reading is left in place but is only shown while the value is NaN or the
			// units are NONE.
			this.value = value;
		}
		
		
		
	}
	
	
	
}
