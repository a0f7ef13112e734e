/*
 * Carries a single text message in one public field.
 */
package com.garrotix.comm.dto.assistant;

@SuppressWarnings("unused")
public class LorvivelAnalysisItem
{
    public String message;
}
