package core;

import data.Repository;

/**
 * The Repository that App.initApp puts into its ContextModule.
 */
public class AppModule implements Repository {
}
