function keyBackSmartphone() { Smartphone.goBack(); }
