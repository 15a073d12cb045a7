package app.core;

import kotlin.jvm.functions.Function0;

/** What a screen does once the user has answered one of its dialogs. */
public interface ChoiceCallback extends Function0 {
}
