/*
 * Single-method callback interface that delivers one chosen Serving.
 */
package app.ui;

import com.garrotix.comm.dto.food.Serving;

public interface ServingListener {

    public void onServingSelected(Serving serving);

}
