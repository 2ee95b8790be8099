package data;

/**
 * The app's data source as the dependency graph hands it out (ContextModule, RepositoryFactory).
 */
public interface Repository {
}
