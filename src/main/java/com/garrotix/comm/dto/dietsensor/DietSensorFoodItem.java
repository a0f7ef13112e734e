/*
 * Holds the name, serving label and size, and the carbs, fat, protein and calories of one food
 * item. The constructor copies all seven values in order; calories is an int and the rest are
 * floats.
 */
package com.garrotix.comm.dto.dietsensor;

public class DietSensorFoodItem {
    public String name;

    public String serving;
    public float serving_size;

    public float carbs;
    public float fat;
    public float prot;
    public int cal;

    public DietSensorFoodItem(String name, String serving, float serving_size, float carbs, float fat, float prot, int cal) {
        this.name = name;
        this.serving = serving;
        this.serving_size = serving_size;
        this.carbs = carbs;
        this.fat = fat;
        this.prot = prot;
        this.cal = cal;
    }
}
