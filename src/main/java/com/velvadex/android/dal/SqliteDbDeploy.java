/*
 * Loads SQL statements from a zipped text dump into an already open SQLite database, with the zip
 * read either from an app asset or from a URL fetched by HTTP GET. Both public deploy overloads
 * open a stream and pass it to the zip overload. That overload hands each zip entry to the reader
 * overload, which rebuilds statements that may span lines, skips ignorable ones and runs the rest.
 */
package com.velvadex.android.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SqliteDbDeploy
{
    private static final String TAG = "SQLiteDbDeploy";
    
    public static void deploy( SQLiteDatabase sqlLiteDb, Context context, String dbName )
            throws IOException 
    {
        Log.i(TAG, "reading zip file: "+dbName);

        // The asset is opened by name and closed in the finally block, even when the replay
        // throws.
        InputStream dbStream = context.getAssets().open(dbName);
        try
        {
            deploy(sqlLiteDb, dbStream);
        }
        finally
        {
            dbStream.close();
        }
    }
    
    public static void deploy( SQLiteDatabase sqlLiteDb, String dbUrl )
            throws IOException 
    {
        Log.i(TAG, "reading url: "+dbUrl);

        HttpURLConnection c = (HttpURLConnection) new URL(dbUrl).openConnection();
        c.setRequestMethod("GET");
        c.setDoOutput(false);
        c.connect();
        
        try
        {
            InputStream dbStream = c.getInputStream();
            deploy(sqlLiteDb, dbStream);
            dbStream.close();
        }
        finally
        {
            // The connection is disconnected whether or not reading and replaying succeeded.
            c.disconnect();
        }
    }
    
    private static void deploy( SQLiteDatabase sqlLiteDb, InputStream dbStream )
            throws IOException 
    {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(dbStream));
        ZipEntry ze;

        while ((ze = zis.getNextEntry()) != null) 
        {
            Log.i(TAG, "deploying zip entry: "+ze);
            
            // The reader is never closed, because closing it would close the shared zip stream
            // before the next entry is read.
            InputStreamReader dbReader = new InputStreamReader(zis);
            deploy(sqlLiteDb, dbReader);
        }
    }
    
    private static void deploy( SQLiteDatabase sqlLiteDb, InputStreamReader dbReader )
            throws IOException 
    {
        // The list is rebuilt on each call, once per zip entry.
        List<String> ignoresSql = getIgnoresList();
        
        // Read the database dump one line at a time making sure to maintain
        // any multi-line input
        StringBuilder sql = new StringBuilder(); 
        // Counts the single quotes gathered so far for the current statement; an odd count means a
        // string literal is still open.
        int quotesCt = 0;
        String line;
        BufferedReader buffer = new BufferedReader(dbReader);
        long time = SystemClock.elapsedRealtime();
        
        // Each zip entry runs in its own transaction, so an execSQL exception skips
        // setTransactionSuccessful and endTransaction rolls back that whole entry.
        sqlLiteDb.beginTransaction();

        try 
        {
            while ((line = buffer.readLine()) != null)
            {
                // A comment line before a statement is skipped, even without a semicolon
                if( sql.length() == 0 && line.startsWith("--") )
                {
                    continue;
                }

                // Keep track of the quotes to distinguish between multi-line
                // text and a line ending
                quotesCt += countChar( line, '\'');
                
                // For the lines "INSERT INTO t VALUES('a;" and "b');", the first holds one quote,
                // so it is buffered despite its semicolon; the second brings the count to two, so
                // the joined statement runs.
                if( (quotesCt % 2 != 0) || !line.endsWith(";") )
                {
                    if( sql.length() > 0 )
                    {
                        sql.append(' ');
                    }
                    
                    sql.append( line );
                    continue;
                }

                // Only the closing line is tested, and a match also discards any earlier lines
                // gathered for that statement.
                if( isIgnoreSql(line, ignoresSql) )
                {
                    sql.setLength( 0 );
                    quotesCt = 0;
                    continue;
                }

                // looks like we have a complete statement
                if( sql.length() > 0 )
                {
                    sql.append(' ');
                }
                
                sql.append(line);
                String sqlCmd = sql.toString();
                
                Log.d(TAG, "running sql=>"+sqlCmd);

                sqlLiteDb.execSQL(sqlCmd);
                
                // and reset the statement to start seeking the next one
                sql.setLength( 0 );
                quotesCt = 0;
            }
        
            sqlLiteDb.setTransactionSuccessful();
        } 
        finally 
        {
            sqlLiteDb.endTransaction();
        }
        
        // Elapsed wall time in milliseconds, taken from the monotonic clock so that clock changes
        // cannot skew it.
        time = SystemClock.elapsedRealtime() - time;
        Log.d(TAG, "deploy duration "+time); 
    }
    
    private static int countChar( String s, char c )
    {
        int ret = 0;
        
        for( int i=0; i<s.length(); i++ )
        {
            if( s.charAt(i) == c )
            {
                ret++;
            }
        }
        
        return ret;
    }
    
    private static boolean isIgnoreSql(String sql, List<String> ignoreSqls)
    {
        if( sql.length() == 0 )
        {
            return true;
        }
        
        // Lowercasing with a fixed locale lets "BEGIN TRANSACTION;" match the lowercase prefixes
        // on any device locale.
        sql = sql.toLowerCase(Locale.US);
        
        for( String ignoreSql : ignoreSqls )
        {
            if( sql.startsWith(ignoreSql) )
            {
                return true;
            }
        }
        
        return false;
    }

    private static List<String> getIgnoresList()
    {
        List<String> ignoreSqls = new LinkedList<String>();
        
        // Entries are prefixes matched with startsWith, so each one must be lowercase. The list
        // drops comments and transaction control, because the replay runs its own transaction, and
        // drops the android_metadata table and its locale row.
        ignoreSqls.add("--");
        ignoreSqls.add("begin transaction;");
        ignoreSqls.add("commit;");
        ignoreSqls.add("create table android_metadata (locale text);");
        ignoreSqls.add("create table \"android_metadata\" (locale text);");
        ignoreSqls.add("insert into android_metadata values('en_us');");
        ignoreSqls.add("insert into \"android_metadata\" values('en_us');");
        
        return ignoreSqls;
    }
}
