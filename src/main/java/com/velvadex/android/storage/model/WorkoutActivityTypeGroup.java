package com.velvadex.android.storage.model;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

/**
 * Group of a workout activity type, stored and sent by its name.
 */
public enum WorkoutActivityTypeGroup {
    RUN("run"),
    INDOOR_RUN("indoor_run"),
    BIKE("bike"),
    WALK("walk"),
    OTHER("other");

    private final String name;

    private WorkoutActivityTypeGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the group with this name, or null for an unknown name
     */
    public static WorkoutActivityTypeGroup fromName(String name) {
        for (WorkoutActivityTypeGroup group : values()) {
            if (group.name.equals(name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * ORMLite persister keeping a group in a VARCHAR column by its name.
     */
    public static class DataType extends StringType {

        private static final DataType singleton = new DataType();

        public static DataType getSingleton() {
            return singleton;
        }

        private DataType() {
            super(SqlType.STRING, new Class<?>[] { WorkoutActivityTypeGroup.class });
        }

        @Override
        public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
            return ((WorkoutActivityTypeGroup) javaObject).getName();
        }

        @Override
        public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
            return fromName((String) sqlArg);
        }
    }
}
