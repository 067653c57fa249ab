/*
 * Keeps a process-wide queue of canned replies. While the static list is set and non-empty, each
 * AppServerTask run removes the head stub and uses its stream and status instead of sending a
 * request. Stubs are therefore consumed in the order added, and once the list is empty tasks go to
 * the network again.
 */
package com.priverix.macman.sdk.impl.tasks;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class ServerStubList
{
    List<ServerStub> list;

    public ServerStubList (List<ServerStub> list)
    {
        super();
        this.list = list;
    }

    boolean hasNext()
    {
        return list.size() > 0;
    }

    /**
     * Removes from the front, so replies come back first in, first out. Callers check hasNext
     * first.
     */
    ServerStub next()
    {
        return list.remove(0);
    }
    
    private static ServerStubList serverStubList;

    /**
     * @return the serverStubList
     */
    public static ServerStubList getServerStubList()
    {
        return serverStubList;
    }

    /**
     * @param serverStubList the serverStubList to set
     */
    public static void setServerStubList(ServerStubList serverStubList)
    {
        ServerStubList.serverStubList = serverStubList;
    }
    
    public static void addStub(ServerStub serverStub)
    {
        // Created lazily, so the first addStub call switches tasks over to stubbed replies.
        if (getServerStubList() == null)
            setServerStubList(new ServerStubList(new ArrayList<ServerStub>()));
        getServerStubList().list.add(serverStub);
    }
    
    public static void addFileToReturn(final Context context, final String fileName) throws Exception
    {
        // Queues an asset file as a 200 reply, which AppServerTask parses as JSON into the task's
        // result class.
        ServerStubList.addStub(new ServerStub(context.getAssets().open(fileName), HttpURLConnection.HTTP_OK));
    }
}
