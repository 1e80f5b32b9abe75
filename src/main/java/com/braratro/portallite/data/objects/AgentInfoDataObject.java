/*
 * Holds an agent's display name and image as a plain mutable bean; both fields start null and are
 * read and written only through the getters and setters.
 */
package com.braratro.portallite.data.objects;

import android.graphics.Bitmap;

public class AgentInfoDataObject {

    private String agent_name;

    private Bitmap agent_image;

    public Bitmap getAgent_image() {
        return agent_image;
    }

    public void setAgent_image(Bitmap agent_image) {
        this.agent_image = agent_image;
    }

    public String getAgent_name() {
        return agent_name;
    }

    public void setAgent_name(String agent_name) {
        this.agent_name = agent_name;
    }

}
