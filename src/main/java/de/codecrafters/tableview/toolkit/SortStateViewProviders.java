package de.codecrafters.tableview.toolkit;

import de.codecrafters.tableview.SortState;

/**
 * Facade used to provide simple sort icon providers.
 *
 */
public final class SortStateViewProviders {

    /**
     * Creates a sort icon provider using light drawables.
     *
     * @return The created sort icon provider.
     */
    public static de.codecrafters.tableview.providers.SortStateViewProvider brightArrows() {
        // Returns a new instance on each call; the provider keeps no state.
        return new BrightSortStateViewProvider();
    }

    /**
     * Simple sort icon provider for light-theme drawables.
     *
     */
    private static class BrightSortStateViewProvider implements de.codecrafters.tableview.providers.SortStateViewProvider {

        /**
         * Keeps no state, so the same sort state always yields the same id and one instance can
         * serve any number of tables.
         */
        @Override
        public int getSortStateViewResource(SortState sortState) {
            // A null sortState throws NullPointerException here, because Java switches on enums
            // call ordinal().
            switch (sortState) {
                // Constants other than these three fall to default and get no icon.
                case SORTABLE:
                    return fk33.remote.paid.R.drawable.ic_light_sortable;
                case SORTED_ASC:
                    return fk33.remote.paid.R.drawable.ic_light_sorted_asc;
                case SORTED_DESC:
                    return fk33.remote.paid.R.drawable.ic_light_sorted_desc;
                // States without an icon yield 0, which the provider contract defines as no
                // resource.
                default:
                    return 0;
            }
        }

    }

}
