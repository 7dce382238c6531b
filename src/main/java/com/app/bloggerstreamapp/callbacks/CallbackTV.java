/*
 * Holds a list of CategoryTV entries, with no serialized-name annotation on the field.
 */
package com.app.bloggerstreamapp.callbacks;

import com.app.bloggerstreamapp.models.CategoryTV;

import java.util.List;

public class CallbackTV {


    public List<CategoryTV> categorias_tv;
}
