/*
 * allow starts as an empty list and errorInfo as null, before any reply sets them.
 */
package com.welrerio.wifi.WebService.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of manipulationGroup / manipulationScene: the MACs the command went to, and an error text
 * for the devices it could not reach (empty when none).
 */
public class WidgetResponse {
    public List<String> allow = new ArrayList<>();
    public String errorInfo;
}
