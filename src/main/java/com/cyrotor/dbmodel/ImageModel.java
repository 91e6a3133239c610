package com.cyrotor.dbmodel;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A picture record kept on the device: its server id and its JSON.
 */
@Table(name = "ImageModel")
public class ImageModel extends Model {

    @Column(name = "sid")
    public int sid;

    @Column(name = "json")
    public String json;
}
