/*
 * Expands each licensed software or module into the product grants it implies and reports each
 * grant through a callback. For every software, convert first reports the software itself in the
 * license's integration environment. It may then push a search-per-minute setting to LicenseReader
 * and applies each implication rule whose edition list matches the license edition. The
 * constructor makes unmodifiable copies, so the rules cannot change after creation.
 */
package beldetia.license;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

record Ruleset(
    Map<String, List<Ruleset.ImplicationRule>> implications,
    Map<String, Ruleset.JChemSearchPerMin> jChemSearchPerMin
) {

    Ruleset {
        // Copies each rule list too, so neither the outer map nor any inner list can be modified;
        // null keys, values or list elements make the copy throw.
        implications = implications.entrySet().stream().collect(Collectors.toUnmodifiableMap(
            Map.Entry::getKey,
            e -> List.copyOf(e.getValue())
        ));
        jChemSearchPerMin = Map.copyOf(jChemSearchPerMin);
    }

    /**
     * Software with no rules gets an empty list, so the rule loop in convert runs zero times.
     */
    List<ImplicationRule> implications(String software) {
        return implications.getOrDefault(software, List.of());
    }

    void convert(License license, ImplicationConsumer consumer) {
        license.getSoftwareAndModules().forEach(software -> convert(license, software, consumer));
    }

    private void convert(License license, String software, ImplicationConsumer consumer) {
        String integration = getIntegration(license);
        String edition = getEdition(license);

        consumer.accept(license, integration, software);

        JChemSearchPerMin searchPerMin = jChemSearchPerMin.get(software);
        if (searchPerMin != null) {
            // AS_SPECIFIED_IN_LICENSE passes on the license's Search/Min restriction, which may be
            // null; UNLIMITED forces the literal Unlimited.
            String restriction = switch (searchPerMin) {
                case AS_SPECIFIED_IN_LICENSE -> license.getRestriction("Search/Min");
                case UNLIMITED -> "Unlimited";
            };
            LicenseReader.getInstance().setJChemSearchPerMin(restriction);
        }

        for (ImplicationRule rule : implications(software)) {
            if (!rule.correctEdition(edition)) {
                continue;
            }
            // A rule's own environment overrides the license's: with inEnvironment X and
            // integration Y the product is reported in X, while a null inEnvironment keeps Y,
            // which may itself be null.
            String env = rule.inEnvironment != null
                ? rule.inEnvironment
                : integration;
            for (String product : rule.implicates) {
                consumer.accept(license, env, product);
            }
        }
    }

    private static String getIntegration(License license) {
        String env = license.getRestriction("Integrated With");
        // Null and blank Integrated With values both become null.
        return (env != null && !env.isBlank()) ? env : null;
    }

    /**
     * Prefers B/S/P/E, then B/S/P, else the literal Unspecified Edition; an empty field stays an
     * empty string after trim.
     */
    private static String getEdition(License license) {
        String fieldValue = license.getRestriction("B/S/P/E");

        if (fieldValue == null) {
            fieldValue = license.getRestriction("B/S/P");
            if (fieldValue == null) {
                return "Unspecified Edition";
            }
        }
        return fieldValue.trim();
    }

    @FunctionalInterface
    interface ImplicationConsumer {
        void accept(License license, String environment, String software);
    }

    record ImplicationRule(
        String inEditions,
        String inEnvironment,
        List<String> implicates
    ) {

        ImplicationRule {
            implicates = List.copyOf(implicates);
        }


        /**
         * Example: inEditions "Basic,Pro" splits into Basic and Pro, so edition "pro" matches
         * case-insensitively; the split parts are not trimmed.
         */
        boolean correctEdition(String edition) {
            // editions are OR-ed: the license edition matches any of them, or all if none are specified
            return inEditions == null || Arrays.stream(inEditions.split(","))
                    .anyMatch(edition::equalsIgnoreCase);
        }
    }

    enum JChemSearchPerMin {
        AS_SPECIFIED_IN_LICENSE,
        UNLIMITED
    }
}
