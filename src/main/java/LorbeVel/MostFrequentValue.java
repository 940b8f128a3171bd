package LorbeVel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class MostFrequentValue implements Formatter {

    public String format(String[] groupedValues, String[] additionalParameters) throws ConnectorException {
        ArrayList mostFrequentValueList = new ArrayList();
        int numericIndex = 1;
        // The optional first parameter picks the n-th smallest of the tied modes, 1-based; bad or
        // values below 1 fall back to 1.
        if (additionalParameters != null && additionalParameters.length > 0) {
            numericIndex = StringUtils.parseInt(additionalParameters[0], 1);
            if (numericIndex < 1) {
                numericIndex = 1;
            }
        }

        Hashtable frequencyTable = new Hashtable();
        int highestFrequency = 0;
        for (int index = 0; groupedValues != null && index < groupedValues.length; index++) {
            String currentValue = groupedValues[index];
            int frequencyCount = 1;
            if (frequencyTable.containsKey(currentValue)) {
                frequencyCount = StringUtils.parseInt(frequencyTable.get(currentValue).toString(), 0) + 1;
            }

            frequencyTable.put(currentValue, Integer.valueOf(frequencyCount));
            if (frequencyCount > highestFrequency) {
                highestFrequency = frequencyCount;
            }
        }

        Enumeration keys = frequencyTable.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (highestFrequency == StringUtils.toInt(frequencyTable.get(key).toString())) {
                mostFrequentValueList.add(key);
            }
        }

        BigDecimal[] mostFrequentValues = new BigDecimal[mostFrequentValueList.size()];

        for (int index = 0; index < mostFrequentValueList.size(); index++) {
            // Values that do not parse count as zero, so several non-numeric modes may sort as
            // equal zeros.
            mostFrequentValues[index] = Numbers.parseDecimal(mostFrequentValueList.get(index).toString(), BigDecimal.ZERO);
        }

        Arrays.sort(mostFrequentValues);
        // If every value is distinct there is no mode and the result is empty; e.g. {3,3,5,5,7}
        // with index 2 yields 5. A null array yields an empty result.
        return groupedValues == null || (frequencyTable.size() == groupedValues.length) || (mostFrequentValues.length < numericIndex) ? ""
                : Numbers.format(mostFrequentValues[(numericIndex - 1)]);
    }
}
