/*
 * Holds the details of one engagement callback as read-only values: the engagement's name and id,
 * the screen it ran on, a title, a raw string, an actions type and parameters. The package-private
 * constructor means only SDK code creates them before handing them to the app's
 * EngagementCallback.
 */
package com.brasario.px.mobile;

/**
 * What the host app's EngagementCallback receives when an engagement calls back.
 */
public class EngagementMetaData {

    private final String engagementName;
    private final String engagementId;
    private final ScreenEventData screen;
    private final String title;
    private final String rawString;
    private final String actionsType;
    private final ValueMap parameters;

    /**
     * Stores each argument as given, with no null checks.
     */
    EngagementMetaData(String engagementName, String engagementId, ScreenEventData screen,
                       String title, String rawString, String actionsType, ValueMap parameters) {
        this.engagementName = engagementName;
        this.engagementId = engagementId;
        this.screen = screen;
        this.title = title;
        this.rawString = rawString;
        this.actionsType = actionsType;
        this.parameters = parameters;
    }

    public String getEngagementName() {
        return engagementName;
    }

    public String getEngagementId() {
        return engagementId;
    }

    public ScreenEventData getScreen() {
        return screen;
    }

    public String getTitle() {
        return title;
    }

    public String getRawString() {
        return rawString;
    }

    public String getActionsType() {
        return actionsType;
    }

    public ValueMap getParameters() {
        return parameters;
    }

    /**
     * Text fields are printed in quotes, while screen and parameters use their own toString; a
     * null field prints as null.
     */
    @Override
    public String toString() {
        return "EngagementMetaData{engagementName=\"" + engagementName + "\", engagementId=\""
                + engagementId + "\", screen=" + screen + ", title=\"" + title + "\", rawString=\""
                + rawString + "\", actionsType=\"" + actionsType + "\", parameters=" + parameters + '}';
    }
}
