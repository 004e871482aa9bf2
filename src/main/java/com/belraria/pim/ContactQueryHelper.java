/*
 * Turns a free-text contact filter into SQL pieces. One method joins a query with the
 * ContactedInfo py4Name and py4Company slices. The others append a parenthesized LIKE condition to
 * the caller's StringBuilder and add its bind values to params in the same order as the
 * placeholders, so the builder and the list must stay in step.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.wibozi.contacted.ContactedConfig;
import com.wibozi.contacted.ContactedInfo;

import java.util.List;

public abstract class ContactQueryHelper {
    public static SqlFind joinContactedInfo(SqlFind query) {
        SqlFind<ContactedInfo> ciQuery = Sql.all(ContactedInfo.class);
        return Sql.join(query, ciQuery.slices("py4Name", "py4Company"));
    }

    public static void appendWhereForNameSearch(StringBuilder whereBuilder, List<Object> params, String filter) {
        appendWhereForNameSearch(null, whereBuilder, params, filter);
    }

    /**
     * The prefix goes before every column name and null means none. A null filter fails on trim.
     * Example: the filter "Ann", then the delimiter, then "Acme", with both from-left settings on,
     * appends "(py4Name LIKE ? AND py4Company LIKE ?)" with params "Ann%" and "Acme%".
     */
    public static void appendWhereForNameSearch(String prefix, StringBuilder whereBuilder, List<Object> params, String filter) {
        String trimmedFilter = filter.trim();
        if (prefix == null) {
            prefix = "";
        }
        whereBuilder.append('(');
        int companyDelimIndex = trimmedFilter.indexOf(ContactedConfig.getCompanyDelimiter());
        if (companyDelimIndex < 0 || companyDelimIndex == trimmedFilter.length() - 1) {
            // A trailing delimiter is ignored and the filter is treated as a name search
            if (companyDelimIndex >= 0 && companyDelimIndex == trimmedFilter.length() - 1) {
                trimmedFilter = trimmedFilter.substring(0, companyDelimIndex).trim();
            }
            // An empty filter becomes "%", which matches every name.
            String nameToMatch = trimmedFilter + "%";
            if (!ContactedConfig.getSearchNameFromLeft()) {
                nameToMatch = "%" + nameToMatch;
            }
            whereBuilder.append(prefix);
            whereBuilder.append("py4Name LIKE ?");
            params.add(nameToMatch);
        } else if (companyDelimIndex == 0) {
            String companyToMatch = trimmedFilter.substring(1).trim() + "%";
            if (!ContactedConfig.getSearchCompanyFromLeft()) {
                companyToMatch = "%" + companyToMatch;
            }
            whereBuilder.append(prefix);
            whereBuilder.append("py4Company LIKE ?");
            params.add(companyToMatch);
        } else if (companyDelimIndex > 0) {
            String nameToMatch = trimmedFilter.substring(0, companyDelimIndex).trim() + "%";
            String companyToMatch = trimmedFilter.substring(companyDelimIndex + 1).trim() + "%";
            if (!ContactedConfig.getSearchNameFromLeft()) {
                nameToMatch = "%" + nameToMatch;
            }
            if (!ContactedConfig.getSearchCompanyFromLeft()) {
                companyToMatch = "%" + companyToMatch;
            }
            whereBuilder.append(prefix);
            whereBuilder.append("py4Name LIKE ?");
            params.add(nameToMatch);
            whereBuilder.append(" AND ");
            whereBuilder.append(prefix);
            whereBuilder.append("py4Company LIKE ?");
            params.add(companyToMatch);
        }
        // The closing parenthesis keeps the name-and-company AND grouped if the caller combines it
        // with other conditions.
        whereBuilder.append(')');
    }
}
