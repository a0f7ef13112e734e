/*
 * Holds an ingredient list and a float array of nutrient values, and customises Java serialization
 * for them. writeObject stores the list as a Gson JSON string, followed by the array length and
 * then each float. readObject reads these back in exactly that order and rebuilds the list as
 * IngredientDetails through IngredientListToken.
 */
package com.garrotix.activities;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class IngredientSnapshot implements Serializable {

    public List ingredients;
    public float nutrientValues[];

    public IngredientSnapshot() {

    }

    public IngredientSnapshot( ArrayList ingredients, float[] nutrientValues) {
        this.ingredients = ingredients;
        if ( nutrientValues == null ) {
            // A null argument becomes four zeros, so writeObject always has an array whose length
            // it can write.
            this.nutrientValues = new float[]{ 0.0f, 0.0f, 0.0f, 0.0f };
        } else {
            this.nutrientValues = nutrientValues;
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Object ingredientsJson = in.readObject();
        Gson gson = new Gson();
        // The JSON string is turned back into a typed list; the token supplies the generic element
        // type that Gson cannot infer from the raw List field.
        ingredients = gson.fromJson(ingredientsJson.toString(), new IngredientListToken().getType());
        // Read after the JSON object because writeObject writes the length second.
        int length = in.readInt();
        nutrientValues = new float[ length ];
        for (int i = 0; i < length; i++) {
            nutrientValues[i] = in.readFloat();
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        Gson gson = new Gson();
        String ingredientsJson = gson.toJson(ingredients);
        out.writeObject(ingredientsJson);
        int length = nutrientValues.length;
        out.writeInt(length);
        for (float value : nutrientValues) {
            out.writeFloat(value);
        }

    }

}
