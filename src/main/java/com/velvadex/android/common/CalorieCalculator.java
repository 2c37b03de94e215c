package com.velvadex.android.common;

import com.velvadex.android.dal.user.UserSummary;
import com.velvadex.android.dal.workouts.MetsSpeedInfo;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.storage.model.WorkoutActivityTypeGroup;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Estimates calories burned based off of the Harris-Benedict equation and MET values
 *
 * Process:
 * 1. check if null profile - return null if so
 * 2. for route activities, compute the average speed from distance and duration
 * 3. check speed against the min/max of the activity group - return null if off scale
 * 4. use speed aware mets if they can be calculated, else the activity mets
 * 5. scale mets based on reference met of 3.5
 * 6. calculate calories
 * 7. check calories non-negative
 */
public class CalorieCalculator {
	
	/**
	 * Speed limits apply only to the run, indoor run and bike groups; every other group keeps the
	 * open bounds set in calculateCalories.
	 */
	private static final double MIN_SPEED_RUN = 1;//mph
	private static final double MAX_SPEED_RUN = 20;//mph
	private static final double MIN_SPEED_BIKE = 1;//mph
	private static final double MAX_SPEED_BIKE = 50;//mph

    private UserSummary userSummary;
    private WorkoutActivity workoutActivity;
    private List<MetsSpeedInfo> metsSpeed;

    public CalorieCalculator(UserSummary userSummary, WorkoutActivity workoutActivity, List<MetsSpeedInfo> metsSpeed) {
    	this.userSummary = userSummary;
    	this.workoutActivity = workoutActivity;
    	this.metsSpeed = metsSpeed;
    }

    /**
     * Calculate the calories burned for this workout
     *
     * @param totalDistanceMeters total distance traveled in meters
     * @param totalDurationSec total duration of activity in seconds
     * @return calories burned on this given run, or null if couldn't be computed
     */
    public Integer calculateCalories(float totalDistanceMeters, long totalDurationSec) {
    	// Any exception in the calculation, such as a missing weight, mets or sex, ends in a null
    	// result instead of propagating.
    	try
    	{
	    	if(userSummary == null)
	    	{
	    		MmfLogger.warn("CalorieCalculator profile is null. abort");
	    		return null;
	    	}
	    	
	    	double met;
	    	if(workoutActivity.getForRoutes())
	    	{
	    		double timePerMeterSec = 0.0d;//seconds/meter
	    		double avgSpeedMph = 0.0d;//miles/hour
	    		// A duration or distance of 1 or less leaves the speed at 0, which the 1 mph run
	    		// and bike minimum then rejects.
	    		if(totalDurationSec > 1 && totalDistanceMeters > 1)
	    		{
	    			timePerMeterSec = (double) totalDurationSec / totalDistanceMeters;//seconds/meter
	    			avgSpeedMph = Utils.secondsPerMeterToMilesPerHour(timePerMeterSec);
	    		}
	    		// Other groups keep these open bounds, and the speed is never negative, so no
	    		// speed rejects them.
	    		double maxSpeedThreshold = Double.MAX_VALUE;
	    		double minSpeedThreshold = 0.0d;
	    		WorkoutActivityTypeGroup activityTypeGroup = workoutActivity.getActivityTypeGroup();
	    		if(activityTypeGroup != null)
	    		{
	    			switch(activityTypeGroup)
	    			{
	    				case RUN:
	    				case INDOOR_RUN:
		    				maxSpeedThreshold = MAX_SPEED_RUN;
		    				minSpeedThreshold = MIN_SPEED_RUN;
	    					break;
	    				case BIKE:
		    				maxSpeedThreshold = MAX_SPEED_BIKE;
		    				minSpeedThreshold = MIN_SPEED_BIKE;
	    					break;
	    			}
	    		}
	    		
	    		if(avgSpeedMph > maxSpeedThreshold)
	    		{
	    			MmfLogger.warn("CalorieCalculator over speed. abort. avgMilesPerHour=" + avgSpeedMph + " group=" + activityTypeGroup);
	    			return null;
	    		}
	    		
	    		if(avgSpeedMph < minSpeedThreshold)
	    		{
	    			MmfLogger.warn("CalorieCalculator under speed. abort. avgMilesPerHour=" + avgSpeedMph + " group=" + activityTypeGroup);
	    			return null;
	    		}
	    		
	    		// Null for a speed of 0 or fewer than two speed points; the flat activity mets are
	    		// used then.
	    		Double metsSpeedAware = getSpeedAwareMets(avgSpeedMph);
	    		if(metsSpeedAware != null)
	    		{
	    			met = metsSpeedAware;
	    		}
	    		else
	    		{
	    			met = workoutActivity.getMets().floatValue();
	    		}
	    	}
	    	else
	    	{
	    		met = workoutActivity.getMets().floatValue();
	    	}
	
	    	double weightKilograms = Utils.lbsToKilos(userSummary.getWeight().doubleValue());
	    	double rmrKcalPer24Hours = getHarrisBenedictRmr();//kcal
	    	
	    	// RMR per minute divided by 5, then converted to mL/kg/min
	    	double rmrLPerMin = rmrKcalPer24Hours / (24 * 60) / 5;
	    	// Example: an RMR of 1800 kcal/day is 1.25 kcal/min, 0.25 after dividing by 5, and
	    	// 1000 * 0.25 / 70 kg gives about 3.57.
	    	double rmrAdjusted = 1000 * rmrLPerMin / weightKilograms;
	    	
	    	
	    	// With that 3.57 the factor 3.5 / 3.57 is about 0.98, so 8 mets become about 7.84; a
	    	// resting rate above the 3.5 reference lowers the calories per met.
	    	double correctedMet = met * (3.5 / rmrAdjusted);
	    	
	    	// Example: 7.84 * 70 kg * 1 hour gives about 549 kcal.
	    	double calories = correctedMet * weightKilograms * (totalDurationSec / 3600d);
	    	
	    	if(calories < 0)
	    	{
	    		MmfLogger.warn("CalorieCalculator negative calories calculated: kcal=" + calories + " met=" +met +" correctedMets=" + correctedMet + " rmr=" + rmrKcalPer24Hours + " sec=" + totalDurationSec);
	    		return null;
	    	}
	    	
    		return (int) Math.round(calories);
    	}
    	catch(Exception e)
    	{
    		MmfLogger.error("CalorieCalculator exception." + e);
    		return null;
    	}
    }
    
	/**
     * Return the mets for this speed. We use the data to linear interpolate the met for this speed
     *
     * @param speedMph speed in mph
     * @return interpolated mets for this speed. null if no mets could be computed.
     */
    protected Double getSpeedAwareMets(double speedMph) 
    {
    	// Interpolation needs a positive speed and at least two points.
    	if(speedMph <= 0 || metsSpeed == null || metsSpeed.size() < 2)
    	{
    		return null;
    	}

    	// The list must be sorted by ascending speed; the loop stops at the first point faster
    	// than the requested speed and keeps the point before it as the lower bound.
    	MetsSpeedInfo metsSpeedPrevious = null;
    	MetsSpeedInfo metsSpeedHigher = metsSpeed.get(0);
    	for(int i=1; i<metsSpeed.size(); i++)
    	{
    		//loop until you hit the mets you should use
    		MetsSpeedInfo metsSpeedCurrent = metsSpeed.get(i);
    		metsSpeedPrevious = metsSpeedHigher;
    		metsSpeedHigher = metsSpeedCurrent;
    		if(metsSpeedHigher.getSpeed() > speedMph)
    		{
    			break;
    		}
    	}

    	double met = 0.0d;
    	// Only true when the speed exceeds every point. A speed below the first point extrapolates
    	// along the first segment instead, which can give zero or less and so null.
    	if(speedMph > metsSpeedHigher.getSpeed())
    	{
    		//over max speed, so use last point
    		met = metsSpeedHigher.getMets();
    	}
    	else
    	{
    		//intermediate speed
    		met = linearInterpolateMets(metsSpeedPrevious, metsSpeedHigher, speedMph);
    	}
    	
    	if(met <= 0)
    	{
    		return null;
    	}
    	
    	return met;
    }
    
    /**
     * Linear interpolate
     * @param lower lower mets
     * @param higher higher mets
     * @param mph speed
     * @return interpolated mets
     */
    public Double linearInterpolateMets(MetsSpeedInfo lower, MetsSpeedInfo higher, Double mph) {
    	// calculate y = m*x + b for this speed
    	Double m = (higher.getMets() - lower.getMets()) / (higher.getSpeed() - lower.getSpeed());
    	// Example: points at 4 mph/5 mets and 6 mph/9 mets give m = 2 and b = -3, so 5 mph yields
    	// 7 mets. The two points need different speeds.
    	Double b = higher.getMets() - m * higher.getSpeed();
    	
    	return m*mph + b;
    }
    
    /**
     * Get the Harris-Benedict Resting Metabolism Rate.
     * @return the Harris-Benedict Resting Metabolism Rate.
     */
    protected double getHarrisBenedictRmr()
    {
        double rmr;

        float kilograms = Utils.lbsToKilos(userSummary.getWeight().floatValue());
        // Height goes through intValue, so fractional inches are dropped before conversion; weight
        // is in pounds.
        float centimeters = Utils.inchesToCm(userSummary.getHeight().intValue());
        Date birthdate = userSummary.getBirthdate();
		int age = extractAge(birthdate);

        String sex = userSummary.getSex();
        
        // Any value other than "m" or "M" takes the female formula; a null sex throws, and
        // calculateCalories then returns null.
        if(sex.equalsIgnoreCase("m")) 
        {
        	//MALE
        	rmr = 66.473 + (13.7516 * kilograms) + (5.0033 * centimeters) - (6.7550 * age);
        } 
        else 
        {
        	//FEMALE
        	rmr = 655.0955 + (9.5634 * kilograms) + (1.8496 * centimeters) - (4.6756 * age);
        }

        return rmr;
    }

    private static int extractAge(Date date)
    {
    	Calendar birthDate = getCalendar(date);
    	Calendar now = getCalendar(new Date());
    	
    	int yearNow = now.get(Calendar.YEAR);
		int yearBirth = birthDate.get(Calendar.YEAR);
		int age = yearNow - yearBirth;
		// Subtract a year when this year's birthday has not come yet, meaning a later month, or
		// the same month and a later day, than today.
		if(birthDate.get(Calendar.MONTH) > now.get(Calendar.MONTH))
		{
		  age--;
		}
		else if(birthDate.get(Calendar.MONTH) == now.get(Calendar.MONTH) && birthDate.get(Calendar.DAY_OF_MONTH) > now.get(Calendar.DAY_OF_MONTH))
		{
		  age--;
		}
		return age;
    }
    
    private static Calendar getCalendar(Date date) 
    {
    	// Uses the default time zone; the locale only affects week-based fields, which are not
    	// read.
    	Calendar cal = Calendar.getInstance(Locale.US);
    	cal.setTime(date);
    	return cal;
    }
}
